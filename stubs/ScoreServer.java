/*
 * Stand-in for the high-score server that the JAD's ProvisionX-Highscore-Url names, a game
 * server that is not rebuilt here. It listens on this machine only, reads the request that
 * MainCanvas.submitScore and sendScore write (int action, UTF portal code, UTF game code, then
 * key/value UTF pairs scrambled with the upload protocol's key), keeps each submitted name and
 * score under its scoreGroup, and answers in the layout sendScore reads with the best scores of
 * the group asked for. Nothing is kept on disk. Not packed into the MIDlet jar.
 *
 * Usage: java -cp target/classes ScoreServer [PORT]   (8642 by default)
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{
	/** The key that the upload protocol scrambles a request's key/value pairs with. */
	private static final byte[] KEY = "XOR_KEY_PLACEHOLDER".getBytes();

	private final Map<String, List<String[]>> groups = new HashMap<String, List<String[]>>();
	private HttpServer server;

	public static void main(String[] args) throws IOException
	{
		ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println("Score server on http://localhost:" + server.port() + "/");
	}

	public ScoreServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] request = readAll(exchange.getRequestBody());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		int action = in.readInt();
		in.readUTF();
		in.readUTF();
		int header = request.length - in.available();
		for (int k = header; k < request.length; k++)
			request[k] ^= KEY[k % KEY.length];

		Map<String, String> fields = new HashMap<String, String>();
		in = new DataInputStream(new ByteArrayInputStream(request, header, request.length - header));
		while (in.available() > 0)
			fields.put(in.readUTF(), in.readUTF());

		List<String[]> best;
		synchronized (groups)
		{
			if (action == 1)
				group(fields.get("scoreGroup")).add(new String[] {fields.get("playerName"), fields.get("score")});
			best = new ArrayList<String[]>(group(fields.get("ap-returnScoreGroup")));
		}
		// best first; among equal scores the earlier one stays ahead
		Collections.sort(best, new Comparator<String[]>()
		{
			public int compare(String[] a, String[] b)
			{
				return score(b) - score(a);
			}
		});
		int count = Math.min(best.size(), Integer.parseInt(fields.get("ap-numReturnedScores")));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(1);
		out.writeInt(action);
		out.writeUTF(fields.get("requestId"));
		out.writeInt(count);
		for (int i = 0; i < count; i++)
		{
			out.writeUTF(best.get(i)[0]);
			out.writeUTF(best.get(i)[1]);
		}
		exchange.sendResponseHeaders(200, bytes.size());
		OutputStream body = exchange.getResponseBody();
		bytes.writeTo(body);
		body.close();
	}

	private List<String[]> group(String name)
	{
		List<String[]> group = groups.get(name);
		if (group == null)
			groups.put(name, group = new ArrayList<String[]>());
		return group;
	}

	private static int score(String[] entry)
	{
		return Integer.parseInt(entry[1]);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
