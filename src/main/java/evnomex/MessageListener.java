/*
 * A callback that receives each delivered Message.
 */
package evnomex;

public interface MessageListener {

	void onMessage(Message msg);
	
}
