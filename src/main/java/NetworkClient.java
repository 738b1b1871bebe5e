import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the lobby at the JAD's Lobby-URL. Each call is one HTTP GET; the answer is text lines,
 * "OK" or "ERR message" first, then an optional "hs=" line of "name:score" entries
 * separated by ','. A refusal is a GameException with the lobby's message.
 */
public class NetworkClient
{
    public final String url;
    /** Score records not yet sent, a Vector of "level,time,dif,startTime" per player name. */
    public final Hashtable unsent = new Hashtable();
    public final Timer timer = new Timer();

    public NetworkClient(MMMIDlet midlet, boolean debug)
    {
        url = midlet.getAppProperty("Lobby-URL");
    }

    /**
     * True when the lobby answers.
     */
    public boolean connect()
    {
        try
        {
            request("/ping");
            return true;
        }
        catch (GameException e)
        {
            return false;
        }
    }

    public Hashtable getUserInfo(String name, String game, String version) throws GameException
    {
        return request("/user?name=" + name + "&game=" + game + "&version=" + version);
    }

    public boolean login(String name, String code) throws GameException
    {
        request("/login?name=" + name + "&code=" + code);
        return true;
    }

    public boolean register(String name, String code) throws GameException
    {
        request("/register?name=" + name + "&code=" + code);
        return true;
    }

    public Vector getHighScores(String game, int dif, String name) throws GameException
    {
        Vector scores = (Vector)request("/scores?game=" + game + "&dif=" + dif + "&name=" + name).get("hs");
        return scores == null ? new Vector() : scores;
    }

    /**
     * Queues the record under the player's name and sends it on the timer through RecordSaveTask.
     */
    public void submitScore(String game, String name, int level, int time, int dif, long startTime)
    {
        Vector records;
        synchronized (unsent)
        {
            records = (Vector)unsent.get(name);
            if (records == null)
            {
                records = new Vector();
                unsent.put(name, records);
            }
            records.addElement(level + "," + time + "," + dif + "," + startTime);
        }
        timer.schedule(new RecordSaveTask(this, 1, game, name, records, startTime, url, unsent), 0);
    }

    public void close()
    {
        timer.cancel();
    }

    /**
     * Takes the records queued for key out of the queue and returns the request that sends them,
     * or null when none are queued.
     */
    public static String encodeRecord(NetworkClient net, String key, String recordName)
    {
        Vector records;
        synchronized (net.unsent)
        {
            records = (Vector)net.unsent.remove(key);
        }
        if (records == null)
            return null;
        StringBuffer buffer = new StringBuffer("/submit?game=" + recordName + "&name=" + key);
        for (Enumeration e = records.elements(); e.hasMoreElements();)
        {
            buffer.append("&record=").append(e.nextElement());
        }
        return buffer.toString();
    }

    public static void sendRecord(NetworkClient net, String request) throws GameException
    {
        if (request != null)
            net.request(request);
    }

    public static void reportError(NetworkClient net, Throwable e)
    {
        System.out.println("Score not sent to " + net.url + ": " + e.getMessage());
    }

    /**
     * Puts records that failed to go out back in the queue, ahead of any queued since, so the next
     * send carries them again.
     */
    public void onSaveFailed(String recordName, String key, Object value)
    {
        synchronized (unsent)
        {
            Vector records = (Vector)value;
            Vector newer = (Vector)unsent.get(key);
            if (newer != null && newer != records)
            {
                for (Enumeration e = newer.elements(); e.hasMoreElements();)
                {
                    records.addElement(e.nextElement());
                }
            }
            unsent.put(key, records);
        }
    }

    private Hashtable request(String path) throws GameException
    {
        HttpConnection connection = null;
        InputStream is = null;
        StringBuffer body = new StringBuffer();
        try
        {
            connection = (HttpConnection)Connector.open(url + path);
            is = connection.openInputStream();
            int c;
            while ((c = is.read()) != -1)
            {
                body.append((char)c);
            }
        }
        catch (IOException e)
        {
            throw new GameException("Lobby not reached");
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
                if (connection != null)
                    connection.close();
            }
            catch (IOException e) {}
        }

        Hashtable answer = new Hashtable();
        String text = body.toString();
        int start = 0;
        for (int line = 0; start < text.length(); line++)
        {
            int end = text.indexOf('\n', start);
            if (end == -1)
                end = text.length();
            String entry = text.substring(start, end).trim();
            start = end + 1;
            if (line == 0)
            {
                if (!entry.equals("OK"))
                    throw new GameException(entry.startsWith("ERR ") ? entry.substring(4) : "Server Busy");
            }
            else if (entry.startsWith("hs="))
            {
                Vector scores = new Vector();
                int from = 3;
                while (from < entry.length())
                {
                    int to = entry.indexOf(',', from);
                    if (to == -1)
                        to = entry.length();
                    scores.addElement(entry.substring(from, to));
                    from = to + 1;
                }
                answer.put("hs", scores);
            }
        }
        if (text.length() == 0)
            throw new GameException("Server Busy");
        return answer;
    }
}
