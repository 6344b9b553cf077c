/*
 * Callback for batch consumption: getMsgs passes each message batch to doJob.
 */
package ict.kafka_old;

import ict.kafka.Message;

import java.util.List;

public interface ConsumerCb {
	public void init();
	public void release();
	public void doJob(List<Message>msgs);	
}
