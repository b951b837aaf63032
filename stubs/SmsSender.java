/*
 * Stand-in for the carrier's premium-SMS billing client, which is not part of this project.
 * It never sends a message and never confirms a payment: completed stays false, so the
 * player stays unpaid and the top-up screen keeps waiting.
 */
public class SmsSender extends Thread {

	static boolean requested = false;
	static boolean completed = false;

	public void run() {
		// No message is sent and no payment is confirmed.
	}
}
