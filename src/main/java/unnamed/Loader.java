package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import lanvirel.PhoneStreamFX;

/**
 * The loader: fetches one request at a time over HTTP and hands the answer to
 * PhoneStreamFX.dataReceived, or null when there is no answer.
 */
public class Loader extends Thread
{
	private final PhoneStreamFX midlet;
	private final WaitScreen waitScreen;
	private String url;
	private int flag;
	/**
	 * Each send and cancel bumps request. An answer is delivered only if no send or cancel came
	 * after the send that started it.
	 */
	private int request;
	private boolean waiting;
	private boolean running = true;

	public Loader(PhoneStreamFX midlet, WaitScreen waitScreen)
	{
		this.midlet = midlet;
		this.waitScreen = waitScreen;
	}

	/**
	 * Takes the next request.
	 */
	public synchronized void setRequest(String url, int flag)
	{
		this.url = url;
		this.flag = flag;
	}

	/**
	 * Sends the request taken.
	 */
	public synchronized void send()
	{
		request++;
		waiting = true;
		// Wakes run if it waits; a send while it fetches is picked up on the next turn.
		notify();
	}

	/**
	 * Cancels the request under way: its answer is dropped.
	 */
	public synchronized void cancel()
	{
		request++;
		waiting = false;
	}

	/**
	 * Ends the thread.
	 */
	public synchronized void end()
	{
		running = false;
		// The bump also drops the answer of a fetch under way when the thread ends.
		cancel();
		notify();
	}

	public void run()
	{
		while (true)
		{
			String requestUrl;
			int requestFlag;
			int id;
			synchronized (this)
			{
				while (running && !waiting)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				if (!running)
				{
					return;
				}
				// Cleared before fetching, so a send made during this fetch starts one more fetch
				// instead of being lost.
				waiting = false;
				requestUrl = url;
				requestFlag = flag;
				id = request;
			}
			waitScreen.advance();
			String data;
			try
			{
				// Any failure, an HTTP error included, hands null to dataReceived.
				data = new String(fetch(requestUrl), "UTF-8");
			}
			catch (Exception e)
			{
				System.out.println(requestUrl + ": " + e);
				data = null;
			}
			waitScreen.advance();
			// the display shows screens in turn: let the wait screen come before the answer replaces it
			for (int i = 0; i < 40 && !waitScreen.isShown(); i++)
			{
				try
				{
					// At most 40 tries of 50 ms, so the answer waits about 2 seconds at most.
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
			synchronized (this)
			{
				// A cancel or a newer send came after this request was taken, so its answer is
				// stale and dropped.
				if (id != request)
				{
					continue;
				}
			}
			midlet.dataReceived(data, requestFlag);
		}
	}

	/**
	 * The body of a URL; an HTTP error is an IOException.
	 */
	static byte[] fetch(String url) throws IOException
	{
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try
		{
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return Util.read(connection.openInputStream());
		}
		finally
		{
			connection.close();
		}
	}
}
