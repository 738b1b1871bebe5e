/*
 * A timer task that, when action is 1, encodes the keyed record through NetworkClient and sends
 * it; any other action does nothing.
 */
import java.util.Hashtable;
import java.util.TimerTask;

public class RecordSaveTask extends TimerTask {

	public int action;
	public String recordName=null;
	public String key=null;
	public Object value=null;
	public final NetworkClient client; 

	public RecordSaveTask(NetworkClient net,int ac, String recordName, String key, Object value, long time, String url, Hashtable map) {
		client=net;
		action=ac;
		this.recordName=recordName;
		this.key=key;
		this.value=value;
		
	}
	

	//thread main: deploy records if required, otherwise do nothing
	public final void run(){

		if(action==1){
			String o;
			try{
				o=NetworkClient.encodeRecord(client, key, recordName);
				NetworkClient.sendRecord(client, o);

			}catch (Throwable e) {

				// On any throwable the client is told the save failed, and then the error is
				// reported.
				client.onSaveFailed(recordName,key,value);


				NetworkClient.reportError(this.client,e);
			}

		}

	}


}
