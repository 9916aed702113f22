package com.obbetra;

/**
 * Base class of the classes whose methods are bound to the native library. Loading this class loads
 * the library, so a Signature made before any Secure finds its native methods bound too.
 */
public class NativeLibrary
	{
		/**
		 * Loads the native library PdfSecureAPI, which System.loadLibrary searches for on
		 * java.library.path.
		 */
		static
		{
			System.loadLibrary("PdfSecureAPI");
		}
	}
