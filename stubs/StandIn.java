/*
 * Stand-in for the two servers that PhoneStreamFX talks to, which cannot be had here: the PHP site
 * (j2me2/...) and the Tomcat site (eyemobi/...), and for the cameras behind them. It answers on
 * 127.0.0.1 from the cameras and users of stubs/cameras.txt, and draws each camera's frames.
 * Run from the project's folder: java stubs/StandIn.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandIn
{
	/** A line of cameras.txt, split by ';'; its number is its place among the cameras, from 1. */
	record Camera(int number, String[] f)
	{
		boolean eye()
		{
			return f[0].equals("eye");
		}

		String proxy()
		{
			return eye() ? f[2] : "";
		}
	}

	static final List<Camera> cameras = new ArrayList<>();
	static final Map<String, String[]> users = new HashMap<>();
	static int frames;

	public static void main(String[] args) throws IOException
	{
		for (String line : Files.readAllLines(Path.of("stubs/cameras.txt")))
		{
			String[] f = line.split(";", -1);
			if (f[0].equals("user"))
			{
				users.put(f[1], f);
			}
			else if (!line.startsWith("#"))
			{
				cameras.add(new Camera(cameras.size() + 1, f));
			}
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StandIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("listening on http://127.0.0.1:" + port + "/");
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int equals = pair.indexOf('=');
			query.put(pair.substring(0, Math.max(equals, 0)), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		String camAddress = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/cam/";
		Camera camera = camera(path.startsWith("/cam/") ? path : query.get("address"));
		Object answer;
		switch (path)
		{
		case "/j2me2/ctm_list.php" -> answer = list("CTM cameras", camAddress, cameras.stream().filter(c -> !c.eye()).toList());
		case "/j2me2/eye_list.php" -> answer = list("Eye cameras", camAddress, cameras.stream().filter(Camera::eye).toList());
		case "/j2me2/user_login.php" ->
		{
			String[] user = users.get(query.get("pin"));
			answer = user == null ? "FAILED" : "SUCCESS||" + user[2];
		}
		case "/j2me2/user_list.php" -> answer = users.values().stream().filter(u -> u[2].equals(query.get("ID"))).findFirst()
				.map(u -> list("My cameras", camAddress, List.of(u[3].split(",")).stream().map(n -> cameras.get(Integer.parseInt(n) - 1)).toList()))
				.orElse(null);
		case "/eyemobi/Login" -> answer = camera != null && camera.eye() && !camera.f[4].isEmpty() && camera.f[4].equals(query.get("password")) ? "passed" : "failed";
		case "/eyemobi/InitCam" -> answer = camera == null || camera.eye() ? null : camAddress + camera.number + "?live=1";
		case "/eyemobi/InitEyeCam", "/eyemobi/InitEyeCam2" ->
		{
			boolean ptz = path.endsWith("InitEyeCam");
			answer = camera == null || !camera.eye() || camera.f[5].equals("1") != ptz ? null
					: camera.proxy().isEmpty() ? "OK" : camAddress + camera.number + "?proxy=" + camera.proxy();
		}
		default -> answer = !path.startsWith("/cam/") || camera == null || !frameAllowed(camera, query) ? null : frame(camera, query.get("format"));
		}
		byte[] body = answer instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) answer;
		int status = answer == null ? 404 : 200;
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
		{
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** The camera of an address on this server (http://host/cam/N), or null. */
	static Camera camera(String address)
	{
		try
		{
			return cameras.get(Integer.parseInt(address.substring(address.lastIndexOf("/cam/") + 5)) - 1);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * A list answer, TITLE||N||name||record..., a record being the eight fields of PhoneStreamFX: proxy;
	 * CTM address; Eye address; CTM login (1) or Eye type; Eye password (1); PTZ (1); InitCam (1); kind (2: Eye).
	 */
	static String list(String title, String camAddress, List<Camera> list)
	{
		StringBuilder answer = new StringBuilder(title + "||" + list.size());
		for (Camera c : list)
		{
			String address = camAddress + c.number;
			answer.append("||").append(c.f[1]).append("||").append(c.proxy()).append(';');
			answer.append(c.eye()
					? ";" + address + ";" + c.f[3] + ";" + (c.f[4].isEmpty() ? "0" : "1") + ";" + c.f[5] + ";;2"
					: address + ";;" + (c.f[2].isEmpty() ? "0" : "1") + ";;;" + c.f[3] + ";1");
		}
		return answer.toString();
	}

	/**
	 * A camera that needs InitCam serves its frames only at InitCam's address, one behind a proxy
	 * only through it, and one with a username and password only when both are given right.
	 */
	static boolean frameAllowed(Camera c, Map<String, String> query)
	{
		boolean init = c.eye() || c.f[3].equals("0") || "1".equals(query.get("live"));
		boolean login = c.eye() || c.f[2].isEmpty() || c.f[2].equals(query.get("username") + ":" + query.get("password"));
		return init && login && c.proxy().equals(query.getOrDefault("proxy", ""));
	}

	/** A frame of the camera: its name and a frame count, JPEG or, for format 1, PNG. */
	static byte[] frame(Camera c, String format) throws IOException
	{
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((float) c.number / cameras.size(), 0.5f, 0.6f));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.drawString(c.f[1], 8, 50);
		synchronized (StandIn.class)
		{
			g.drawString("frame " + ++frames, 8, 70);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "1".equals(format) ? "png" : "jpg", out);
		return out.toByteArray();
	}
}
