/*
 * Runs the in-memory mongo-java-server backend with its own SCRAM-SHA-1 login for the
 * user:password pairs given to start.
 */
package mongostandin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server, which cannot be had on these machines: the in-memory server of
 * mongo-java-server, with SCRAM-SHA-1 login (RFC 5802) added for the given user:password pairs.
 * Usage: MongoStandIn <port, 0 for a free one> <user:password>... It binds to 127.0.0.1.
 */
public class MongoStandIn extends MemoryBackend {

	/**
	 * Fixed at 4096 rounds, unlike MongoDB, whose default SCRAM iteration count is 10000.
	 */
	private static final int ITERATIONS = 4096;

	private final Map<String, String> passwords;

	private final Map<Integer, String[]> conversations = new ConcurrentHashMap<>();

	private final AtomicInteger conversationIds = new AtomicInteger();

	private final SecureRandom random = new SecureRandom();

	public MongoStandIn(Map<String, String> passwords) {
		this.passwords = passwords;
	}

	public static MongoServer start(int port, String... userPasswords) {
		Map<String, String> passwords = new HashMap<>();
		for (String pair : userPasswords) {
			passwords.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
		}
		MongoServer server = new MongoServer(new MongoStandIn(passwords));
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		String[] pairs = new String[args.length - 1];
		System.arraycopy(args, 1, pairs, 0, pairs.length);
		MongoServer server = start(Integer.parseInt(args[0]), pairs);
		System.out.println("MongoDB stand-in listening on port " + server.getLocalAddress().getPort());
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		try {
			if (command.equalsIgnoreCase("saslStart")) {
				return saslStart(query);
			}
			if (command.equalsIgnoreCase("saslContinue")) {
				return saslContinue(query);
			}
		} catch (GeneralSecurityException e) {
			return refusal(e.getMessage());
		}
		// Every other command reaches the backend whether or not the connection has logged in,
		// unlike a MongoDB server with access control, which refuses most commands before
		// authentication.
		return super.handleCommand(channel, databaseName, command, query);
	}

	/** Answers the client's first message "n,,n=user,r=nonce" with nonce, salt and iterations. */
	private Document saslStart(Document query) {
		String clientFirstBare = payload(query).substring(3);
		String user = attribute(clientFirstBare, "n");
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String saltText = Base64.getEncoder().encodeToString(salt);
		// The random salt also serves as the server's half of the nonce.
		String serverFirst = "r=" + attribute(clientFirstBare, "r") + saltText + ",s=" + saltText + ",i=" + ITERATIONS;
		int conversationId = conversationIds.incrementAndGet();
		conversations.put(conversationId, new String[] { user, clientFirstBare, serverFirst, null });
		return reply(conversationId, false, serverFirst);
	}

	/** Checks the client's proof and answers the server signature; the round after that ends it. */
	private Document saslContinue(Document query) throws GeneralSecurityException {
		int conversationId = ((Number) query.get("conversationId")).intValue();
		String[] conversation = conversations.get(conversationId);
		String clientFinal = payload(query);
		if (conversation == null) {
			return refusal("unknown conversation");
		}
		if (conversation[3] != null) {
			conversations.remove(conversationId);
			return reply(conversationId, true, "");
		}
		String user = conversation[0];
		String password = passwords.get(user);
		if (password == null) {
			conversations.remove(conversationId);
			return refusal("unknown user " + user);
		}
		String serverFirst = conversation[2];
		String clientFinalWithoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
		String authMessage = conversation[1] + "," + serverFirst + "," + clientFinalWithoutProof;

		byte[] salt = Base64.getDecoder().decode(attribute(serverFirst, "s"));
		PBEKeySpec spec = new PBEKeySpec(DigestUtils.md5Hex(user + ":mongo:" + password).toCharArray(), salt,
				ITERATIONS, 160);
		byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
		byte[] clientSignature = hmac(storedKey, authMessage);
		byte[] clientKey = Base64.getDecoder().decode(attribute(clientFinal, "p"));
		for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
			clientKey[i] ^= clientSignature[i];
		}
		if (!attribute(clientFinal, "r").equals(attribute(serverFirst, "r"))
				|| !MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(clientKey))) {
			conversations.remove(conversationId);
			return refusal("Authentication failed.");
		}
		byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
		conversation[3] = "proved";
		return reply(conversationId, false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
	}

	private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	/** The value of "name=" in a comma-separated SCRAM message. */
	private static String attribute(String message, String name) {
		for (String part : message.split(",")) {
			if (part.startsWith(name + "=")) {
				return part.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static Document reply(int conversationId, boolean done, String payload) {
		Document response = new Document("conversationId", conversationId);
		response.put("done", done);
		response.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
		response.put("ok", 1.0);
		return response;
	}

	private static Document refusal(String message) {
		Document response = new Document("ok", 0.0);
		response.put("code", 18);
		response.put("codeName", "AuthenticationFailed");
		response.put("errmsg", message);
		return response;
	}
}
