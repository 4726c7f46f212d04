package DalraNix;

import java.lang.reflect.InvocationTargetException;

/**
 * Encrypts, signs and verifies PGP/MIME data, either through a provider class
 * loaded by name or through the built-in PGP engine.
 */
public class PgpCryptoProcessor extends CodecComponent implements CodecEventListener {

	/**
	 * Returns the compression level.
	 */
	public int getCompressionLevel() {
		return compressionLevel;
	}

	/**
	 * Sets the compression level in the compression engine.
	 */
	public void setCompressionLevel(int value) {
		// The value is kept as well as pushed to the engine, because configureEngine resets
		// engines and applies it again.
		compressionLevel = value;
		engine.setCompressionLevel(value);
	}

	// -- Public Properties --
	
	/**
	 * The signing key, if used.
	 */
	public void setSigningKey(byte[] signingKey) {
		this.signingKey = signingKey;
	}

	/**
	 * The Secret key, if used.
	 */
	public void setSecretKey(byte[] secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * The processed data.
	 */
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] value) {
		data = value;
	}

	/**
	 * The content type of the message data.
	 */
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String value) {
		contentType = value;
	}

	/**
	 * Boundary quoting flag; while it is false the boundary in the
	 * content type is written in quotes.
	 */
	public void setDontQuoteBoundary(boolean value) {
		dontQuoteBoundary = value;
	}

	/**
	 * Transfer encoding flag passed on to the MIME builder.
	 */
	public void setEncodeTransfer(boolean value) {
		encodeTransfer = value;
	}

	/**
	 * Whether or not to include headers in the signed portion of the message.
	 */
	public boolean isIncludeSignedHeader() {
		return includeSignedHeader;
	}
	public void setIncludeSignedHeader(boolean value) {
		includeSignedHeader = value;
	}

	/**
	 * Whether the content type headers are encrypted together with the data.
	 */
	public boolean isIncludeHeaders() {
		return includeHeaders;
	}
	public void setIncludeHeaders(boolean value) {
		includeHeaders = value;
	}

	/**
	 * Which crypto component is used: 0 for the loaded provider class,
	 * any other value for the built-in engine.
	 */
	public int getProviderMode() {
		return providerMode;
	}
	public void setProviderMode(int value) {
		providerMode = value;
	}

	/**
	 * Boolean flag for compression.
	 */
	public boolean isUseCompression() {
		return useCompression;
	}
	public void setUseCompression(boolean value) {
		useCompression = value;
	}

	/**
	 * Whether the content type headers are signed together with the data.
	 */
	public boolean isSignHeaders() {
		return signHeaders;
	}
	public void setSignHeaders(boolean value) {
		signHeaders = value;
	}

	/**
	 * Whether the content type headers are part of the data whose signature
	 * is verified.
	 */
	public boolean isDetachedHeaderVerify() {
		return detachedHeaderVerify;
	}
	public void setDetachedHeaderVerify(boolean value) {
		detachedHeaderVerify = value;
	}

	/**
	 * Clear-text signing flag passed on to the engine.
	 */
	public boolean isClearText() {
		return clearText;
	}
	public void setClearText(boolean value) {
		clearText = value;
	}

	/**
	 * ASCII armor flag passed on to the engine.
	 */
	public boolean isAsciiArmor() {
		return asciiArmor;
	}
	public void setAsciiArmor(boolean value) {
		asciiArmor = value;
	}

	/**
	 * Loads and instantiates the PGP provider class with the given name.
	 *
	 * @param providerClassName     the java class name of the provider
	 * you wish to use for PGP Methods.
	 */
	public void loadProvider(String providerClassName) throws CodecException {
		try {
			// The name is stored before loading, so getProviderClassName returns it even when
			// loading fails.
			this.providerClassName = providerClassName;
			providerClass = Class.forName(providerClassName);
			providerInstance = providerClass.newInstance();
		} catch (Throwable t) {
			// Reflection wraps errors thrown by the provider. Unwrapping reports the real cause
			// under code 665.
			while (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			throw new CodecException(t, 665,
					"Unable to load the PGP Provider");
		}
	}

	/**
	 * Returns the name of the provider class last passed to loadProvider.
	 *
	 * @return the class name in use by the component.
	 */
	public String getProviderClassName() {
		return this.providerClassName;
	}


	// -- Public Methods --

	/*
	 * Sometimes, we need to translate our algorithm names to those passed to the
	 * providers
	 */
	private static String normalizeHashAlgorithm(String hashAlg) {
		String result = hashAlg;
		// The match ignores case: "PGP-SHA1" becomes "sha1" and "PGP-MD5" becomes "md5". Other
		// names are returned unchanged, with their original case.
		String ha = hashAlg.toLowerCase();
		if (ha.equals("pgp-sha1"))
			result = "sha1";
		else if (ha.equals("pgp-md5"))
			result = "md5";
		return result;
	}

	/**
	 * Encrypts PGP data.
	 *
	 * Encrypts the contained data (set by setData()) using PGP and the
	 * configured keys. The result replaces the data.
	 *
	 * @param multipart     if true MIME data will be automatically
	 * created for the encrypted data.
	 * @param sign	if true data should be signed with the keys
	 * provided in this component
	 */
	public void encrypt(boolean multipart, boolean sign) throws CodecException {
		byte[] encData = null;
		ByteArrayBuilder baos = new ByteArrayBuilder();
		MimePart part;

		// build up the data
		if (includeHeaders && multipart) {
			baos.append(CodecUtil.toHeaderBytes(contentType));
			baos.append(headerSeparator);
		}
		baos.append(data);
		byte[] toEncrypt = baos.toByteArray();

		// encrypt the data
		if (providerMode == 0) {
			encData = encryptWithProvider(toEncrypt, sign);
		} else {
			encData = encryptWithEngine(toEncrypt, sign);
		}

		// build body part if requested
		if (multipart) {
			// Built as two parts in this order: an application/pgp-encrypted part holding
			// "Version: 1", then the ciphertext as application/octet-stream.
			MimeMultipart body = new MimeMultipart(null, this);
			body.setIncludeHeaders(false);
			body.setDontQuoteBoundary(dontQuoteBoundary);
			body.setEncodeTransfer(encodeTransfer);

			// handle the version part
			String headers = "Content-Type: application/pgp-encrypted";
			part = new MimePart(headers, 0, CodecUtil.toBytes("Version: 1\r\n"));
			body.getParts().addElement(part);

			// handle the encrypted object
			headers = "Content-Type: application/octet-stream";
			part = new MimePart(headers, 0, encData);
			body.getParts().addElement(part);

			// done
			body.build();
			data = body.getData();
			// Both data and contentType are replaced by the multipart result. The boundary is
			// quoted only while dontQuoteBoundary is false.
			contentType = "Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; " +
				"boundary=" + (!dontQuoteBoundary ? "\"" : "") + body.getBoundary() +
				(!dontQuoteBoundary ? "\"" : "");

		} else {
			// Without multipart, data becomes the bare encrypted bytes and contentType is left as
			// it was.
			data = CodecUtil.copy(encData);
		}

	}

	/**
	 * Signs the data, optionally wrapping it in a multipart/signed message.
	 */
	public void sign(boolean multipart)	throws CodecException {
		byte[] signData = null;
		ByteArrayBuilder baos = new ByteArrayBuilder();

		// build up the data
		if (signHeaders && multipart) {
			baos.append(CodecUtil.toHeaderBytes(contentType));
			baos.append(headerSeparator);
		}
		baos.append(data);
		byte[] toSign = baos.toByteArray();

		// sign the data
		if (providerMode == 0) {
			signData = signWithProvider(toSign);
		} else {
			signData = signWithEngine(toSign);
		}

		// build body part if requested
		if (multipart) {
			MimeMultipart body = new MimeMultipart(null, this);
			MimePart part;
			body.setIncludeHeaders(false);
			body.setDontQuoteBoundary(dontQuoteBoundary);
			body.setEncodeTransfer(encodeTransfer);

			// handle signed object
			if (includeSignedHeader) {
				part = new MimePart(contentType, 0, data);
				body.getParts().addElement(part);
			} else {
				part = new MimePart("", -1, data);
				part.setHeaders("");
				body.getParts().addElement(part);
			}

			// handle the signature object
			String headers = "Content-Type: application/pgp-signature";
			part = new MimePart(headers, 0, signData);
			body.getParts().addElement(part);

			// done
			body.build();
			data = body.getData();

			// micalg takes hashAlgorithm as set, without normalizeHashAlgorithm. This content type
			// ends in CRLF, unlike the one encrypt builds.
			contentType = "Content-Type: multipart/signed; protocol=\"application/pgp-signature\"; micalg=" + hashAlgorithm + "; " +
				"boundary=" + (!dontQuoteBoundary ? "\"" : "") + body.getBoundary() +
				(!dontQuoteBoundary ? "\"" : "") + "\r\n";

		} else {
			data = CodecUtil.copy(signData);
		}

	}

	/**
	 * Verifies signature of the data, using the keys supplied in the class.
	 */
	public boolean verify() throws CodecException {
		byte[] sig = null;
		byte[] signedData = null;

		// split sig and data
		try {
			MimeMultipart src = new MimeMultipart(null, this);
			MimePart part;
			src.setDontQuoteBoundary(dontQuoteBoundary);
			src.setEncodeTransfer(encodeTransfer);

			// punt if not signed data
			if (contentType.toLowerCase().indexOf("application/pgp-signature") == -1) {
				throw new CodecException(0, "Data is not PGP signed data.");
			}

			src.setContentType(contentType);
			src.setData(data);
			src.parse();

			// get the different pieces of data
			part = src.getPart(0);
			// The data and contentType fields are overwritten with the first part before the
			// signature is checked. They stay replaced even if verification then fails.
			data = part.getData();
			contentType = part.getContentType();

			part = src.getPart(1);
			sig = part.getData();
			// The second part's headers must name application/pgp-signature.
			if (src.getPart(1).getHeaders().toLowerCase().indexOf("application/pgp-signature") == -1) {
				throw new CodecException(0, "Unable to find PGP signature.");
			}

			// build up the data for signature verification
			ByteArrayBuilder baos = new ByteArrayBuilder();
			// Headers go in front of the data only with detachedHeaderVerify set. This must match
			// how the signer built its input, or valid signatures fail.
			if (detachedHeaderVerify) {
				baos.append(CodecUtil.toHeaderBytes(contentType));
				baos.append(headerSeparator);
			}
			baos.append(data);
			signedData = baos.toByteArray();

		} catch (Throwable t) {
			while (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			String msg = "Unable to verify signature: " + CodecException.messageOf(t);
			throw new CodecException(t, 665, msg);
		}

		// verify the signature
		if (providerMode == 0) {
			return verifyWithProvider(sig, signedData);
		} else {
			return verifyWithEngine(sig, signedData);
		}

	}

	// -- Helpers --

	/*
	 * Encrypts using the provider
	 */
	private byte[] encryptWithProvider(byte[] toEncrypt, boolean sign) throws CodecException {
		final String msg = "Failure to " + (sign ? "sign and encrypt " : "encrypt ") + "message: ";

		byte[] result = null;

		checkProviderLoaded(msg + "No PGP provider has been specified");

		try {
			// The provider must have a public method named encrypt or signAndEncrypt that takes a
			// single byte[].
			Class[] types = { toEncrypt.getClass() };
			Object[] vals = { toEncrypt };
			result = (byte[])providerClass.getMethod(sign ? "signAndEncrypt" : "encrypt", types).invoke(providerInstance, vals);
			// A null or empty result is a failure. It goes through the catch below and is rethrown
			// with the prefixed message.
			if ((result == null) || (result.length == 0)) {
				throw new CodecException(665, msg + "data returned from the provider was empty.");
			}
		} catch (Throwable t) {
			while (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			String newMsg = msg + CodecException.messageOf(t);
			throw new CodecException(t, 665, newMsg);
		}

		return result;

	}

	/*
	 * Signs using the provider
	 */
	private byte[] signWithProvider(byte[] toSign) throws CodecException {
		byte[] result = null;
		checkProviderLoaded("Unable to compute signature: No PGP provider has been specified");

		try {
			Class[] types = { toSign.getClass() };
			Object[] vals = { toSign };
			// The provider must have a public method named sign that takes a single byte[].
			result = (byte[])providerClass.getMethod("sign", types).invoke(providerInstance, vals);

			if ((result == null) || (result.length == 0)) {
				throw new CodecException(665, "Failure to sign message: data returned from the provider was empty.");
			}
		} catch (Throwable t) {
			while (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			String msg = "Unable to compute signature: " + CodecException.messageOf(t);
			throw new CodecException(t, 665, msg);
		}

		return result;
	}

	/*
	 * Verifies data using the provider
	 */
	private boolean verifyWithProvider(byte[] sig, byte[] data) throws CodecException {
		checkProviderLoaded("Unable to verify signature: No PGP provider has been specified");

		try {
			// The provider must have a public method named verifySignature that takes two byte[]
			// arguments and returns a Boolean.
			Class[] types = { sig.getClass(), this.data.getClass() };
			Object[] vals = { sig, data };
			return ((Boolean)providerClass.getMethod("verifySignature", types).invoke(providerInstance, vals)).booleanValue();
		} catch (Throwable t) {
			while (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			String msg = "Unable to verify signature: " + CodecException.messageOf(t);
			throw new CodecException(t, 665, msg);
		}
	}

	/*
	 * Internal method to check for existence of the provider
	 */
	private void checkProviderLoaded(String msg) throws CodecException {
		// Only the class is checked, not the instance. Outside mode 0 the check does nothing.
		if (providerMode == 0) {
			if (providerClass == null) {
				throw new CodecException(665, msg);
			}
		}
	}

	/*
	 * Taking values supplied in the class configures the PGP engine.
	 */
	private void configureEngine(PgpEngine engine) throws Exception {

		// remove old data
		engine.reset();

		// hard-coded options
		final String options = "AutoSelectDSASignatureHashAlgorithm=true";
		// This hard-coded default is replaced later when dsaHashAlgorithm is set.
		engine.config(options);
		engine.setCompressionLevel(useCompression ? compressionLevel : 0);

		// handle signing keys
		PgpKey key;
		PgpKey encryptionKey;

		// use the key bytes when given, otherwise the recipient key
		if ((signingKey == null) || (signingKey.length == 0)) {
			key = new PgpKey(recipientKey);
			encryptionKey = new PgpKey(recipientKey);
		} else {
			key = new PgpKey(signingKey, secretKey, "*");
			encryptionKey = new PgpKey(signingKey, secretKey, "*");
		}
		key.setName(signerName);
		key.setAlias(signerAlias);
		engine.getSigningKeys().add(key);

		// handle encryption keys
		encryptionKey.setAlias(recipientAlias);
		// The same key object serves as both the recipient key and the verification key.
		engine.getRecipientKeys().add(encryptionKey);

		// handle encryption keys for verification
		engine.getVerifyKeys().add(encryptionKey);

		// handle extra option settings
		engine.setOverwrite(true);
		engine.setClearSign(clearText);
		engine.setAsciiArmor(asciiArmor);

		// handle integer or string values
		if (!CodecUtil.isEmpty(passphrase)) {
			engine.setPassphrase(passphrase);
		}
		if (!CodecUtil.isEmpty(keyFile)) {
			engine.setKeyFile(keyFile);
		}
		if (!CodecUtil.isEmpty(hashAlgorithm)) {
			engine.setHashAlgorithm(normalizeHashAlgorithm(hashAlgorithm));
		}
		if (!CodecUtil.isEmpty(dsaHashAlgorithm)) {
			engine.config("AutoSelectDSASignatureHashAlgorithm=" + dsaHashAlgorithm);
		}

	}

	/*
	 * Internal method to encrypt data using the bulit-in engine.
	 */
	private byte[] encryptWithEngine(byte[] toEncrypt, boolean sign) throws CodecException {
		try {

			// get the processor
			PgpEngine engine = new PgpEngine(this, this.configuration);
			configureEngine(engine);

			// encrypt data
			engine.setInputData(toEncrypt);
			if (sign) {
				engine.signAndEncrypt();
			} else {
				engine.encrypt();
			}
			return engine.getOutputData();

		} catch (Throwable e) {
			final String msg = "Failure to " + (sign ? "sign and encrypt" : "encrypt") + " message: " + CodecException.messageOf(e);
			throw new CodecException(e, 665, msg);
		}
	}

	/*
	 * Internal method to sign data using the bulit-in engine.
	 */
	private byte[] signWithEngine(byte[] toSign) throws CodecException {
		try {

			// get the processor
			PgpEngine engine = new PgpEngine(this, this.configuration);
			configureEngine(engine);

			// sign data
			engine.setInputData(toSign);
			engine.setDetachedSignature(true);
			engine.sign();
			return engine.getOutputData();

		} catch (Throwable e) {
			String msg = "Unable to compute signature: " + CodecException.messageOf(e);
			throw new CodecException(e, 665, msg);
		}
	}

	/*
	 * Internal method to verify data using the bulit-in engine.
	 */
	private boolean verifyWithEngine(byte[] sig, byte[] data) throws CodecException {
		String options;

		try {
			// Verification configures the engine created in the constructor, whose keys onPart and
			// onBody may rename.
			configureEngine(engine);

			// The signature is turned into text because config takes only strings.
			options = "DetachedSignatureData=" + CodecUtil.toText(CodecUtil.encode(8, sig));
			engine.config(options);

			engine.setDetachedSignature(true);
			engine.setInputData(data);
			engine.verifySignature();

			// Success is signalled by verifySignature not throwing. Every failure leaves through
			// the catch, so this path never returns false.
			return true;

		} catch (Throwable t) {
			String msg = "Unable to decrypt: " + CodecException.messageOf(t);
			throw new CodecException(t, 665, msg);
		}
	}

	// -- Passthroughs --

	/*
	 * Passes on an incoming headers event.
	 */
	@Override
	public void onHeaders(String headers, String charset, String[] fieldNames) {
		if (this.listener != null) {
			this.listener.onHeaders(headers, charset, fieldNames);
		}
	}

	/*
	 * Passes on an incoming part begin event.
	 */
	@Override
	public void onPart(String headers, String charset) {

		// assign a default alias to the signing key
		if (CodecUtil.isEmpty(this.signerAlias) && (engine.getSigningKeys().size() > 0)) {
			PgpKey key = engine.getSigningKeys().get(0);
			key.setAlias(headers);
		}

		// call the event handler
		if (this.listener != null) {
			this.listener.onPart(headers, charset);
		}
	}

	/*
	 * Passes on an incoming body event.
	 */
	@Override
	public void onBody(String headers, String charset, String content) {

		// assign a default alias to the verification key
		if (CodecUtil.isEmpty(this.recipientAlias) && (engine.getVerifyKeys().size() > 0)) {
			PgpKey key = engine.getVerifyKeys().get(0);
			key.setAlias(headers);
		}
		if (this.listener != null) {
			this.listener.onBody(headers, charset, content);
		}
	}

	/*
	 * Passes on an incoming progress event.
	 */
	@Override
	public void onProgress(String destFile, int bytesDownloaded) {
		if (this.listener != null) {
			this.listener.onProgress(destFile, bytesDownloaded);
		}
	}

	/*
	 * Passes on an incoming error event.
	 */
	@Override
	public void onError(String message) {
		if (this.listener != null) {
			this.listener.onError(message);
		}
	}

	/*
	 * Passes on an incoming transfer event.
	 */
	@Override
	public void onTransfer(long bytesTransferred, int percentDone, int direction, boolean[] cancel) {
		if (this.listener != null) {
			this.listener.onTransfer(bytesTransferred, percentDone, direction, cancel);
		}
	}

	// -- Private fields --

	private PgpEngine engine;

	/*
	 * Which PGP implementation to use.
	 */
	private int providerMode = 1;

	/*
	 * The name of the provider in use.
	 */
	private String providerClassName = "";

	/*
	 * Default provider class name.
	 */
	private String defaultProviderClass = "IPWorksGISBPGPProvider";

	private boolean useCompression = true;

	private Class providerClass = null;
	private Object providerInstance = null;

	private byte[] data = new byte[0];

	/*
	 * Content type of the unencrypted data
	 */
	private String contentType = "";

	/*
	 * Boundary quoting flag; the boundary is quoted while this is false.
	 */
	private boolean dontQuoteBoundary = false;

	private boolean includeSignedHeader = true;
	private boolean encodeTransfer = false;
	private boolean includeHeaders = true;
	private boolean signHeaders = false;
	private boolean detachedHeaderVerify = false;

	// fields used by engine
	private byte[] signingKey = null;
	private byte[] secretKey = null;
	private String recipientKey = "";
	private String signerName = "";
	private String signerAlias = "";
	private String recipientAlias = "";
	private String hashAlgorithm = "sha256";
	private String keyFile = "";
	private String passphrase = "";
	private String dsaHashAlgorithm = "";
	private boolean clearText = false;
	private boolean asciiArmor = false;

	private CodecEventListener listener = null;
	private int compressionLevel = 1;

	/**
	 * Constructor for the class. Creates the built-in engine and keeps the
	 * first argument as event listener when it is one.
	 */
	public PgpCryptoProcessor(Object listener, Object inConfiguration) {
		super(inConfiguration);
		providerClassName = "";
		// Created here so that setCompressionLevel, the event callbacks and verifyWithEngine
		// always have an engine to use.
		engine = new PgpEngine(this, inConfiguration);
		this.listener = (listener instanceof CodecEventListener) ? (CodecEventListener)listener : null;
	}


}
