import java.util.Hashtable;
import java.util.TimerTask;

public class RecordSaveTask extends TimerTask {

	public int action;
	public String recordName=null;
	public String key=null;
	public Object value=null;
	public final NetworkClient store; 

	public RecordSaveTask(NetworkClient net,int ac, String category, String name, Object obj, long time, String url, Hashtable map) {
		store=net;
		action=ac;
		recordName=category;
		key=name;
		value=obj;
		
	}
	

	//thread main: deploy records if required, otherwise do nothing
	public final void run(){

		// Only action 1 sends anything; any other value leaves the run empty.
		if(action==1){
			String o;
			try{
				o=NetworkClient.encodeRecord(store, key, recordName);
				NetworkClient.sendRecord(store, o);

			}catch (Throwable e) {

				// Any Throwable, errors included, hands the record back to onSaveFailed before it
				// is reported.
				store.onSaveFailed(recordName,key,value);


				NetworkClient.reportError(this.store,e);
			}

		}

	}


}
