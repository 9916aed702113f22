import com.obbetra.seca.Secure;
import com.obbetra.seca.Signature;

/**
 * Signs a PDF document in Secure's documented sequence: install the licence key, open, add a visible
 * signature, save, close. The licence key is taken from the environment variable SECA_LICENSE_KEY.
 */
public class SignDocument
	{
		/**
		 * Runs the example.
		 * @param args The input PDF path and the output PDF path.
		 */
		public static void main(String[] args)
			{
				String key = System.getenv("SECA_LICENSE_KEY");
				System.out.println("Licence key accepted: " + (key != null && Secure.setLicenseKey(key)));
				Secure secure = new Secure();
				if (!secure.open(args[0], null))
					{
						System.out.println("Cannot open " + args[0] + ": error code " + secure.getErrorCode());
						return;
					}
				System.out.println("Signatures in the document: " + secure.getSignatureCount());
				Signature signature = new Signature();
				signature.setPageNo(1);
				signature.setRect(new float[] {100, 100, 300, 150});
				signature.setName("Ann Lee");
				signature.setReason("Approval");
				signature.setText1("Digitally signed by Ann Lee");
				signature.setText2("Reason: Approval");
				if (!secure.addSignature(signature))
					System.out.println("Signature refused: error code " + secure.getErrorCode());
				secure.setInfoEntry("Title", "Signed document");
				System.out.println("Saved " + args[1] + ": " + secure.saveAs(args[1], null, null, 0, 0, null, null));
				secure.close();
			}
	}
