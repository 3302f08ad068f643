package com.galrara.javax.obex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;
import javax.obex.PasswordAuthentication;

/**
 * This abstract class provides the basic building blocks to implement a
 * connection.
 */
public abstract class OBEXConnection {

	// The current state of the connection.
	protected ConnectionState iState;

	// The StreamConnection associated with the OBEXConnection.
	protected StreamConnection iStreamConnection;

	// The input stream associated with the connection.
	protected DataInputStream iTransportInput;

	// The output stream associated with the connection.
	protected DataOutputStream iTransportOutput;

	// The maximum packet length allowed, as negotiated in the initial
	// connect/connect response.
	protected int iMaxPacketLength;

	// The Connection ID header for the connection.
	protected Header iConnectionIDHeader;

	protected long iConnectionID;

	protected Authenticator iAuthenticator;

	protected Vector iAuthenticationChallenges;

	protected Vector iPendingAuthenticationChallenges;

	// The possible states for the connection.
	protected final static int CONNECTING = 1;
	/**
	 * States are distinct single bits, so several can be combined or tested with a mask.
	 */
	protected final static int CONNECTED = 1 << 1;
	protected final static int GETTING = 1 << 2;
	protected final static int PUTTING = 1 << 3;
	protected final static int ABORTING = 1 << 4;
	protected final static int RESPONDING = 1 << 5;
	protected final static int REQUESTING = 1 << 6;
	protected final static int DISCONNECTING = 1 << 7;
	protected final static int DISCONNECTED = 1 << 8;
	protected final static int ERROR = 1 << 9;

	/**
	 * Smallest packet length accepted when negotiating the maximum packet size.
	 */
	protected final static int MIN_PACKET_LENGTH = 255;

	protected final static int OBEX_VERSION = 0x10;

	// The following are the various OBEX operation codes.
	protected final static int ABORT = 255;
	protected final static int CONNECT = 128;
	protected final static int DISCONNECT = 129;
	protected final static int GET = 3;
	protected final static int PUT = 2;
	protected final static int SET_PATH = 133;

	protected final static int FINAL = 0x80;

	// The following is a handy, reusable byte array, which can be used to pass
	// to methods requiring a byte array where this array is not meaningful
	// in the context of those methods.
	protected final static byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Upper bound on authentication attempts before giving up.
	 */
	protected final static int MAX_AUTH_RETRIES = 5;

	/**
	 * Creates a new OBEXConnection
	 * 
	 * @param aConnection
	 *            the underlying StreamConnection implementation to any of the
	 *            possible transports.
	 * @param aInitialState
	 *            the initial state of the new connection.
	 * 
	 * @throws IOException
	 *             if any error occurs.
	 */
	protected OBEXConnection(StreamConnection aConnection, int aInitialState)
			throws IOException {
		// The state wrapper is created first so that getState works even if opening a stream
		// throws.
		iState = new ConnectionState(aInitialState);
		iStreamConnection = aConnection;
		// -1 means no connection ID has been assigned yet; setConnectionID only accepts 0 to
		// 0xFFFFFFFF.
		iConnectionID = -1;
		iTransportInput = iStreamConnection.openDataInputStream();
		iTransportOutput = iStreamConnection.openDataOutputStream();

		iAuthenticationChallenges = new Vector();
		iPendingAuthenticationChallenges = new Vector();
	}

	public StreamConnection getStreamConnection() {
		return iStreamConnection;
	}

	public void close() throws IOException {
		iTransportInput.close();
		iTransportOutput.close();
		iStreamConnection.close();
	}

	public long getConnectionID() {
		return iConnectionID;
	}

	public void setConnectionID(long aID) {
		// A connection ID travels as an unsigned 32-bit value, so anything outside 0..0xFFFFFFFF
		// is rejected.
		if (aID < 0 || aID > 0xFFFFFFFFL) {
			throw new IllegalArgumentException();
		}

		iConnectionID = aID;
		iConnectionIDHeader = new FourByteHeader(Header.CONNECTION_ID_ID, new Long(aID));
	}

	public void setAuthenticator(Authenticator aAuthenticator) {
		if (aAuthenticator == null) {
			throw new NullPointerException();
		}
		iAuthenticator = aAuthenticator;
	}

	/**
	 * @throws IOException
	 */
	protected boolean authenticationChallenges(Headers aChallengeHeaders,
			Headers aResponseHeaders) throws IOException {
		DEBUG.println("authenticationChallenges + ");

		// 77: authentication challenge header; those of an earlier packet left unanswered are
		// dropped, since a response to their nonce would fail the peer's check.
		iAuthenticationChallenges.removeAllElements();
		aChallengeHeaders.getHeaders(Header.AUTH_CHALLENGE_ID, iAuthenticationChallenges);
		int count = iAuthenticationChallenges.size();
		int responseCount = 0;

		DEBUG.println("iAuthenticationChallenges count: " + count);

		for (int i = 0; i < count; i++) {
			AuthenticationChallenge challenge = (AuthenticationChallenge) iAuthenticationChallenges
					.elementAt(i);
			AuthenticationResponse response = createAuthenticationResponse(challenge);
			// Challenges without a response stay in the list until the next packet's challenges.
			if (response != null) {
				DEBUG.println("adding auth reponse header response:" + response);
				aResponseHeaders.append(response);
				// Stepping i and count back after removal keeps the loop from skipping the element
				// that shifts into slot i.
				iAuthenticationChallenges.removeElementAt(i);
				i--;
				count--;
				responseCount++;
			}
		}

		DEBUG.println("authenticationChallenges - ");
		return responseCount > 0;
	}

	/**
	 * @throws IOException
	 */
	protected AuthenticationResponse createAuthenticationResponse(
			AuthenticationChallenge challenge) throws IOException {
		DEBUG.println("authenticationChallenges ++ ");
		byte[] nonce = challenge.getNonce();
		boolean userIdRequired = challenge.isUserIdRequired();
		PasswordAuthentication auth = null;

		DEBUG.println("iAuthenticator.onAuthenticationChallenge + ");

		auth = iAuthenticator.onAuthenticationChallenge(challenge.getRealm(),
				userIdRequired, challenge.isFullAccess());

		DEBUG.println("iAuthenticator.onAuthenticationChallenge - ");
		// An authenticator that gives no credentials leaves the challenge unanswered.
		if (auth == null) {
			return null;
		}

		AuthenticationResponse authResp = new AuthenticationResponse(
				makeDigest(nonce, auth.getPassword()), auth.getUserName(), nonce);
		DEBUG.println("authenticationChallenges -- authResp: " + authResp);
		return authResp;

	}

	/**
	 * Checks each challenge we sent against the response header; returns true when nothing is
	 * pending or the last checked challenge passed.
	 */
	boolean handleAuthentication(Headers aResponseHeaders) throws IOException {
		DEBUG.println("handleAuthentication() + ");
		boolean authPassed = true;
		if (iPendingAuthenticationChallenges.size() > 0) {
			DEBUG.println("iPendingAuthenticationChallenges.size(): "
					+ iPendingAuthenticationChallenges.size());
			for (int ii = 0; ii < iPendingAuthenticationChallenges.size(); ii++) {
				// Any pending challenge starts as failed until its digest matches.
				authPassed = false;
				AuthenticationChallenge chall = (AuthenticationChallenge) iPendingAuthenticationChallenges
						.elementAt(ii);
				// 78: authentication response header
				AuthenticationResponse resp = (AuthenticationResponse) aResponseHeaders
						.find(Header.AUTH_RESPONSE_ID);
				// A peer that was challenged but sent no response header fails the check.
				if (resp != null) {
					byte[] password = iAuthenticator
							.onAuthenticationResponse(resp.getUserId());
					if (password != null) {
						byte[] digest = makeDigest(chall.getNonce(), password);
						authPassed = compareDigest(digest, resp.getDigest());
					} else {
						authPassed = false;
					}

					DEBUG.println("+ Authorised status =" + authPassed);
					if (authPassed) {
						DEBUG.println("+ Authorised remove pending: " + ii);
						iPendingAuthenticationChallenges.removeElementAt(ii);
						// Steps back so the element shifted into this slot is checked next.
						ii--;
					}

				}
			}
		}
		DEBUG.println("handleAuthentication() - authPassed: " + authPassed);
		return authPassed;

	}

	/**
	 * Provides a nonce for digest-challenges: the MD5 digest of the current
	 * time and a random number.
	 */
	static byte[] makeNonce() {
		SecureRandom random = new SecureRandom();
		StringBuffer digest = new StringBuffer();
		long randomNumber = random.nextLong();
		long tstamp = System.currentTimeMillis();

		digest.append(tstamp);
		digest.append(":");
		digest.append(randomNumber);

		return MD5.digest(new String(digest).getBytes());
	}

	/**
	 * Compare two password digests
	 * 
	 * @param aDigestOne
	 * @param aDigestTwo
	 * @return true if exactly the same, otherwise false
	 */
	static boolean compareDigest(byte[] aDigestOne, byte[] aDigestTwo) {
		boolean equal = true;
		int length = aDigestOne.length;
		if (length == aDigestTwo.length) {
			for (int ii = 0; ii < length; ii++) {
				if (aDigestOne[ii] != aDigestTwo[ii]) {
					equal = false;
					break;
				}
			}
		} else {
			equal = false;
		}
		return equal;
	}

	/**
	 * Generate the digest, which is a combination of the random nonce and the
	 * password
	 * 
	 * @param aNonce
	 *            the Nonce
	 * @param aPassword
	 *            the password
	 */
	static byte[] makeDigest(byte[] aNonce, byte[] aPassword) {
		// Digest input is nonce, ':' and password, e.g. a 16-byte nonce and 4-byte password give
		// 21 bytes before hashing.
		int nonceLength = aNonce.length;
		int passwordLength = aPassword.length;
		int length = nonceLength + 1 + passwordLength;
		byte[] bytes = new byte[length];

		System.arraycopy(aNonce, 0, bytes, 0, nonceLength);
		bytes[nonceLength] = ':';
		System.arraycopy(aPassword, 0, bytes, nonceLength + 1, passwordLength);
		return MD5.digest(bytes);
	}

	/**
	 * Returns the current state of the connection.
	 */
	public int getState() {
		return iState.getState();
	}

	/**
	 * Sets the state of the connection.
	 */
	public void setState(int aNewState) {
		iState.setState(aNewState);
	}

}
