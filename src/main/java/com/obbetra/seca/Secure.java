package com.obbetra.seca;

import com.obbetra.NativeLibrary;
import com.obbetra.Stream;

/**
 * Java wrapper around a native SECA document object. Every operation except construction and
 * finalization is a native method. Most of them report success only through their boolean result,
 * and getErrorCode gives the code of the last operation. A typical sequence is open, then one of
 * the add or sign signature calls, then a save method, then close. The finalizer calls only
 * destroyObject, and only if and when the object is collected, so close is the documented way to
 * release the document.
 */
public class Secure extends NativeLibrary
	{
		/**
		 * Reference to the native object. Java code in this class never reads or writes it. It
		 * starts at 0, the Java default for a long field, and it is protected and non-final, so
		 * only the native methods and subclasses give it meaning.
		 */
		protected long _handle;
			
		/**
		 * Sets the license key string. A signature operation will fail if no valid license key has been installed.
		 * @param licenseKey The license key string as it has been provided to you,
		 * excluding the double quotes on both ends.
		 * @return Returns true if the string contain a valid license key (note that you need to provide the correct
		 * string) otherwise returns false.
		 */
		public native static boolean setLicenseKey(String licenseKey);
		
		/**
		 * Returns true if the current license is valid otherwise returns false.
		 * This method always returns false if no license key string has been installed.
		 */
		public native static boolean getLicenseIsValid();
		
		/**
		 * Instantiates the SECA object.
		 */
		public Secure() {
		    // Every native instance method works on the native object created here, so this call
		    // must stay first in each constructor. Its boolean result is discarded, so
		    // construction never reports whether creation succeeded.
		    createObject();
		}

		/**
		 * Instantiates the SECA object and opens or creates a PDF document.
		 * @param fileName The path and file name if the PDF document or null.
		 * @param Password The password if the PDF document is password encrypted or null.
		 */
		public Secure(String fileName, String Password) {
		    createObject();
			// The result of open is not kept. To learn whether the document was opened, call
			// getErrorCode after construction, or use the no-argument constructor and call open
			// directly.
			open(fileName, Password);
		}
			
		/**
		 * Instantiates the SECA object and opens or creates a PDF document in the memory. The method
		 * fills the document object with the contents of the specified byte array.
		 * @param fileContent The byte array with the PDF document binary.
		 * @param Password The password if the PDF document is password encrypted or null.
		 */
		public Secure(byte[] fileContent, String Password) {
		    createObject();
			// The in-memory variant behaves the same way: its result is discarded, and the byte
			// array must hold the whole PDF at once.
			openMem(fileContent, Password);
		}

		/**
		 * Instantiates the SECA object and opens or creates a PDF document in an external stream.
		 * Allows the processing of streams of any size without buffering the stream content in the memory.
		 * @param stream - A stream implementation.
		 * @param Password - The password if the PDF document is password encrypted or null.
		 */
		public Secure(Stream stream, String Password){
		    createObject();
			// The document uses this stream for all later I/O, so the stream must remain usable
			// until the document is closed. As with the other constructors, the open result is
			// discarded.
			openStream(stream, Password);
		}
		
	    /**
	     * Private, so only the constructors create the native object, and each one calls it
	     * exactly once.
	     */
	    private native boolean createObject();
		
		/**
		 * Frees the memory of the SECA object and all associated objects.
		 */
		public native void destroyObject();

		/**
		 * Opens a PDF document with the specified filename.
		 * Always check the result before using the object in other operations.
		 * @param fileName The path and file name if the PDF document or null.
		 * @param Password The password if the PDF document is password encrypted or null.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean open(String fileName, String Password);

		/**
		 * Opens a PDF document in the memory. The method fills the document object with the contents of
		 * the specified byte array.
		 * @param fileContent - The byte array with the PDF document binary.
		 * @param Password - The password if the PDF document is password encrypted or null.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean openMem(byte[] fileContent, String Password);
		
		/**
		 * Allows processing of streams of any size without buffering the stream content in memory.
		 * The document object uses the specified Stream implementation for all I/O operations.
		 * @param stream - A stream implementation.
		 * @param Password - The password if the PDF document is password encrypted or null.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean openStream(Stream stream, String Password);

		/**
		 * Closes all SECA objects. This method must be called to finish the document handling or the resource
		 * will remain locked.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean close();

		/**
		 * Saves the document as a PDF file. The file is saved to the pdfFileName path. 
		 * @param pdfFileName The PDF file path.
		 * @param ownerPassword The access password for the PDF document or null if not needed.
		 * @param userPassword The user password for the PDF document or null if not needed.
		 * @param pdfPermissions The access permissions or'd together.
		 * @param keySize The password key size.
		 * @param batesInit The initial bates number.
		 * @param batesStyle The bates numbering style.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean saveAs(String pdfFileName, String ownerPassword, String userPassword, int pdfPermissions, int keySize, String batesInit, String batesStyle);

		/**
		 * Saves the document as a byte array.
		 * @param ownerPassword The access password for the PDF document or null if not needed.
		 * @param userPassword The user password for the PDF document or null if not needed.
		 * @param pdfPermissions The access permissions or'd together.
		 * @param keySize The password key size.
		 * @param batesInit The initial bates number.
		 * @param batesStyle The bates numbering style.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean saveInMemory(String ownerPassword, String userPassword, int pdfPermissions, int keySize, String batesInit, String batesStyle);

		/**
		 * Saves the document to a Stream object with the specified properties.
		 * @param stream The stream implementation.
		 * @param ownerPassword The access password for the PDF document or null if not needed.
		 * @param userPassword The user password for the PDF document or null if not needed.
		 * @param pdfPermissions The access permissions or'd together.
		 * @param keySize The password key size.
		 * @param batesInit The initial bates number.
		 * @param batesStyle The bates numbering style.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean saveToStream(Stream stream, String ownerPassword, String userPassword, int pdfPermissions, int keySize, String batesInit, String batesStyle);

		/**
		 * Gets the signed document as a byte array.
		 * @return Returns the signed document as a byte array.
		 */
		public native byte[] getPdf();

		/**
		 * Gets the error code.
		 * @return Returns the error code generated from the last operation or zero if no error.
		 */
		public native int getErrorCode();

		/**
		 * Sets an info entry in the PDF document info dictionary.
		 * @param key The info entry to add.
		 * @param value The info entry value.
		 */
		public native void setInfoEntry(String key, String value);

		/**
		 * Gets an info entry in the PDF document info dictionary.
		 * @param key The info entry to retrieve.
		 * @return Return the info entry or null if not found.
		 */
		public native String getInfoEntry(String key);		
		
		/**
		 * Adds entries in the info dictionary without validating entry keys.
		 * @param infoList List of key-value pairs separated with the equal symbol (e.g.: key=value) or comma sparated entries (e.g. key1=value1, key2=value2).
		 * @param Options Additional options.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean addInfo(String infoList, String Options);
		
		/**
		 * The PDF document could already be signed and contain several signatures. This
		 * property retrieves the number of these signatures.
		 * @return Returns the number of signatures.
		 */
		public native int getSignatureCount();

		/**
		 * Gets a signature as a Signature object.
		 * @param Index - The index number of the signature
		 * @return A Signature object or null.
		 */
		public native Signature getSignature(int Index);

		/**
		 * Adds a signature as an approval signature. Such a signature will be made immediately.
		 * Optionally you can specify a timestamp url on the signature before adding it
		 * to have a timestamp entry applied.
		 * @param signature - The signature to add.
		 * @return Returns true after the operation successfully completed otherwise false
		 */
		public native boolean addSignature(Signature signature);
		
		/**
		 * Turns the document in a so called certified document and the signature in an approval 
		 * signature. Note that such a document can only be signed once. This function is also used 
		 * to apply so called usage rights to a document.
		 * @param signature - The signature to add.
		 * @param permissions The permissions to grant.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean addDocMDPSignature(Signature signature, int permissions);

		/**
		 * This function inserts a PDF signature field into the document but does not sign the document.
		 * Use this when you want some one else to sign your document.
		 * @param signature - The signature to add.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean addSignatureField(Signature signature);

		/**
		 * Signs a previously created empty signature field.
		 * @param signature - The signature to add.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean signSignatureField(Signature signature);

		/**
		 * Stores the most important signature properties in the document. Call this operation
		 * before the document save operation is executed; complete the signature with
		 * signPreparedSignature.
		 * @param signature - The signature to add.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean addPreparedSignature(Signature signature);

		/**
		 * Signs a signature previously prepared with the addPreparedSignature method.
		 * @param signature - The signature to add.
		 * @return Returns true after the operation successfully completed otherwise false.
		 */
		public native boolean signPreparedSignature(Signature signature);

		/**
		 * Counts the document revisions.
		 * @return Returns the revision count.
		 */
		public native int getRevisionCount();

		/**
		 * Gets a document revision.
		 * @param revision The revision number.
		 * @return Returns the revision content as a byte array.
		 * */
		public native byte[] getRevision(int revision);		
		
		//manages the native resources
		protected native static void initialize(String version);
		
		//release the resources when the finalizer executes.
		protected void finalize() throws Throwable
		{
			// Java finalization runs this at most once per object, only after the object becomes
			// unreachable, and possibly never before the program exits. If destroyObject was
			// already called explicitly, this calls it a second time.
			destroyObject();
		}
		
		/**
		 * Initializes the native library, loading it first if it is not yet available.
		 */
	    static
	    {
	        // Tries initialize before loading the library, so a native library already bound in
	        // this process is not loaded again. An unbound native method throws
	        // UnsatisfiedLinkError at its first call, and that error is the signal to load.
	        try
		    {
	        	initialize("1.91.0.0");
	        }
		    catch (UnsatisfiedLinkError ule)
		    {
		    	// System.loadLibrary maps the base name to the platform file name, such as
		    	// PdfSecureAPI.dll on Windows or libPdfSecureAPI.so on Linux, and searches
		    	// java.library.path for it.
		    	System.loadLibrary("PdfSecureAPI");
		        // Both initialize calls pass the same version string, so they must be changed
		        // together. If loading or this second call fails, the error leaves the static
		        // initializer and the class cannot be initialized. Later uses of the class then
		        // throw NoClassDefFoundError.
		        initialize("1.91.0.0");
		    }
	    }		
	}
