package com.obbetra.seca;

import com.obbetra.NativeLibrary;

/**
 * Java wrapper around a native signature object. It carries both the signing settings (certificate
 * store and location, provider, timestamp URL and credentials, revocation embedding) and the
 * visible appearance (page, rectangle, colors, line width, fonts, two text lines, image). An
 * instance made with the constructor is filled in through the setters and passed to one of the add
 * or sign methods of Secure. Instances returned by Secure.getSignature are read through the
 * getters. All properties live on the native side, so every getter returns what the native object
 * holds rather than a Java field. A page number of 0 means no field is drawn.
 */
public class Signature extends NativeLibrary
	{
		/**
		 * Plays the same role as the handle in Secure. No Java code in this class reads or writes
		 * it. It starts at 0, the Java default for a long field, and it has meaning only to the
		 * native methods.
		 */
		protected long _handle;
		
		/**
		 * Instantiates a SECA Signature object. Create an instance that is to be used to create a signature.
		 */
		public Signature()
		{
		    // Creates the native object that every other method of this class operates on. The
		    // boolean result is discarded, so the constructor never reports a failed creation.
		    createObject();
		} 

		/**
		 * Private, so the native object is created once per instance, and only from the
		 * constructor.
		 */
		private native boolean createObject();

		/**
		 * Frees the memory of the SECA signature object.
		 */
		public native void destroyObject();
		
		/**
		 * Checks whether the document has been modified after the signature was applied.
		 * @return Returns true if the document has been modified; false otherwise.
		 */
		public native boolean getDocumentHasBeenModified();
			
		/**
		 * The PDF document may contain several signatures. This property can be used to find out if a
		 * PDF document is signed.
		 * @return Returns true if the PDF document is signed or false otherwise.
		 */
		public native boolean getHasSignature();

		/**
		 * Gets the signature field page number.
		 * @return Returns the page number if the field is drawn on a document page; otherwise 0.
		 */
		public native int getPageNo();
		
		/**
		 * Sets the signature field page number.
		 * @param pageNo The page number of the signature field or 0 if no signature field is to be drawn.
		 */
		public native void setPageNo(int pageNo);
		
		/**
		 * Gets the 1st text font size.
		 * @return Returns the 1st font text size.
		 */
		public native float getFontSize1();

		/**
		 * Sets the 1st text font size.
		 * @param fontSize1 The 1st font text size.
		 */
		public native void setFontSize1(float fontSize1);

		/**
		 * Gets the 2nd text font size.
		 * @return Returns the 2nd font text size.
		 */
		public native float getFontSize2();
		
		/**
		 * Sets the 2nd text font size.
		 * @param fontSize2 The 2nd font text size.
		 */
		public native void setFontSize2(float fontSize2);
		
		/**
		 * Gets the line width used for drawing signature field borders.
		 * @return Returns the line width used for drawing signature field borders.
		 */
		public native float getLineWidth();
		
		/**
		 * Sets the line width used for drawing signature field borders.
		 * @param lineWidth The line width used for drawing signature field borders.
		 */
		public native void setLineWidth(float lineWidth);
		
		/**
		 * Gets the signature rectangle.
		 * @return Returns the signature rectangle.
		 */
		public native float[] getRect();
		
		/**
		 * Sets the signature rectangle.
		 * @param rect The signature rectangle.
		 */
		public native void setRect(float[] rect);
		
		/**
		 * Gets the color of the signature border.
		 * @return Returns the color of the signature border.
		 */
		public native int getStrokeColor();

		/**
		 * Sets the color of the signature border.
		 * @param strokeColor The color of the signature border.
		 */
		public native void setStrokeColor(int strokeColor);
		
		/**
		 * Gets the color of the signature field.
		 * @return Returns the color of the signature field.
		 */
		public native int getFillColor();

		/**
		 * Sets the color of the signature field.
		 * @param fillColor The color of the signature field.
		 */
		public native void setFillColor(int fillColor);
		
		/**
		 * Retrieves the date and time the signature was signed.
		 * @return Returns the date and time the signature was signed.
		 */
		public native String getDate();
		
		/**
		 * Sets the date and time the signature was signed.
		 * @param date The date and time the signature was signed.
		 */
		public native void setDate(String date);
		
		/**
		 * The name of the signature field.
		 * @return Returns signature field name.
		 */
		public native String getFieldName();
		
		/**
		 * The name of the signature field.
		 * @param fieldName The name of the signature field.
		 */
		public native void setFieldName(String fieldName);
		
		/**
		 * Retrieves the JPEG or BMP image file for the digital signature.
		 * @return Returns the full JPEG or BMP image file path and name to be drawn inside the signature field.
		 */
		public native String getImageFileName();
		
		/**
		 * Sets the JPEG or BMP image file for the digital signature.
		 * @param imageFile - The full JPEG or BMP image file path and name to be drawn inside the signature field.
		 */
		public native void setImageFileName(String imageFile);

		/**
		 * Gets the name of the signer.
		 * @return Returns the name of the signer.
		 */
		public native String getName();
		
		/**
		 * Specifies the name of the signer.
		 * @param  name The name of the signer.
		 */
		public native void setName(String name);

		/**
		 * Gets the certificate issuer name.
		 * @return Returns the certificate issuer name.
		 */
		public native String getIssuer();
		
		/**
		 * Sets the certificate issuer name.
		 * @param  issuer Certificate issuer.
		 */
		public native void setIssuer(String issuer);

		/**
		 * Gets a value indicating whether the signature must contain all the certificates in the chain up
		 * to the root CA (Certificate Authority) including the certificate revocation list (CRL)
		 * and/or OCSP response that the signer uses, useful for long term signature validation (LTV).
		 * Setting it to true makes the signature large.
		 * @return Returns true if the signature contains the embedded revocation information.
		 */
		public native boolean getEmbedRevocationInfo();
		
		/**
		 * Sets a value indicating whether the signature must contain all the certificates in the chain up
		 * to the root CA (Certificate Authority), the CRL (Certificate Revocation List) and/or OCSP response
		 * that the signer uses, useful for long term signature validation (LTV).
		 * Setting it to true makes the signature large. 
		 * @param  embedRevocationInfo true if the signature contains the certificates, the CRL and/or OCSP 
		 * response that the signer uses; false otherwise.
		 */
		public native void setEmbedRevocationInfo(boolean embedRevocationInfo);

		/**
		 * Gets the cryptographic service provider name for Windows signing method.
		 * @return Returns the cryptographic service provider name or null when using the default certificate store.
		 */
		public native String getProvider();

		/**
		 * Sets the cryptographic service provider name for Windows signing method.
		 * @param provider The cryptographic service provider name or NULL when using the default certificate store.
		 */
		public native void setProvider(String provider);
		
		/**
		 * Gets the certificate store name for Windows signing method. 
		 * @return Returns the certificate store name.
		 */
		public native String getStore();
		
		/**
		 * Sets the certificate store name for Windows signing method. 
		 * @param store The certificate store name.
		 */
		public native void setStore(String store);

		/**
		 * The certificate store location for Windows signing method. 
		 * @return Returns the certificate store location.
		 */
		public native int getStoreLocation();
		
		/**
		 * The certificate store location for Windows signing method. 
		 * Use this field if you are loading a certificate store.
		 * @param storeLocation The certificate store location.
		 */
		public native void setStoreLocation(int storeLocation);

		/**
		 * Retrieves the TSA Time-Stamp Authority URL.
		 * See also timestamp credentials.
		 * @return Returns the TSA Time-Stamp Authority URL.
		 */
		public native String getTimeStampURL();
		
		/**
		 * Sets the TSA Time-Stamp Authority URL. Contact your certificate authority 
		 * for the correct URL and credentials. This field must be set before the sign operation.
		 * @param timeStampURL The Timestamp Authority URL.
		 */
		public native void setTimeStampURL(String timeStampURL);

		/**
		 * Retrieves the credentials used to connect to the TSA Time-Stamp Authority URL. The credentials can be provided as: 
		 * none, user:password, token=&lt;TOKEN&gt; or base64=&lt;ENCODED_CREDENTIALS&gt;
		 * @return Returns the credentials used to connect to the TSA Time-Stamp Authority URL.
		 */
		public native String getTimeStampCredentials();
		
		/**
		 * Sets the credentials used to connect to the TSA Time-Stamp Authority URL.
		 * @param timeStampCredentials The credentials used to connect to the TSA Time-Stamp Authority URL.
		 */
		public native void setTimeStampCredentials(String timeStampCredentials);

		/**
		 * Gets the reason for signing the document.
		 * @return Returns the reason for signing the document.
		 */
		public native String getReason();
		
		/**
		 * Sets the reason for signing the document.
		 * @param reason The reason for signing the document.
		 */
		public native void setReason(String reason);

		/**
		 * Gets the location where the document has been signed.
		 * @return Returns the location where the document has been signed.
		 */
		public native String getLocation();
		
		/**
		 * Sets the location where the document has been signed.
		 * @param location The location where the document has been signed.
		 */
		public native void setLocation(String location);

		/**
		 * Gets the font name for drawing the first text line.
		 * @return The font name for drawing the first text line.
		 */
		public native String getFontName1();

		/**
		 * Sets the font name for drawing the first text line.
		 * @param fontName1 The font name for drawing the first text line.
		 */
		public native void setFontName1(String fontName1);
		
		/**
		 * Gets the font name for drawing the second text line.
		 * @return The font name for drawing the second text line.
		 */
		public native String getFontName2();

		/**
		 * Sets the font name for drawing the second text line.
		 * @param fontName2 The font name for drawing the second text.
		 */
		public native void setFontName2(String fontName2);
		
		/**
		 * Sets the font for drawing the first text line.
		 * @param buffer The byte array that contains the font content.
		 */
		public native void setFont1(byte[] buffer);

		/**
		 * Sets the font for drawing the second text line.
		 * @param buffer The byte array that contains the font content.
		 */		
		public native void setFont2(byte[] buffer);
		
		/**
		 * Retrieves the first signature appearance text line.
		 * @return Returns the first signature appearance text string.
		 */
		public native String getText1();
		
		/**
		 * Sets the first signature appearance text line. 
		 * @param text1 The first signature appearance text string.
		 */
		public native void setText1(String text1);
		
		/**
		 * Retrieves the second signature appearance text line.
		 * @return Returns the second signature appearance text string.
		 */
		public native String getText2();
		
		/**
		 * Sets the second signature appearance text line. Similar to setText1.
		 * @param text2 The second signature appearance text string.
		 */
		public native void setText2(String text2);
		
		/** Retrieves the UserData 64-bit value associated with the current object. 
		 * @return Returns the associated value.
		 */
		public native long getUserData();
		
		/**
		 * Sets the UserData 64-bit value associated with the current object. 
		 * @param userData The value to be associated.
		 */
		public native void setUserData(long userData);
		
		//release the resources when the finalizer executes.
		protected void finalize() throws Throwable
		{
			// Java finalization runs this at most once, only after the object becomes unreachable,
			// and possibly never. A signature passed to addPreparedSignature must stay reachable
			// until signPreparedSignature has been called with the same object. If destroyObject
			// was called explicitly, finalization calls it a second time.
			destroyObject();
		}
		
	}
