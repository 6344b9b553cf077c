/*
 * Tests the ZooKeeper-based KafkaClient with the same send forms and the new package's helpers:
 * getMsgs(topic, max) stops at max, getMsgs(topic) returns what remains once it times out, and the
 * callback form hands messages over in batches of the limit.
 */
package ict.kafka_old;

import static ict.kafka.KafkaClientTest.assertSent;
import static ict.kafka.KafkaClientTest.message;
import static org.junit.Assert.assertEquals;

import ict.kafka.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs against the local broker and ZooKeeper that stubs/local-kafka.sh starts.
 */
public class KafkaClientTest {
	private static final String ZOOKEEPER = "localhost:2181";
	private final String run = "-" + System.currentTimeMillis();

	@Test
	public void eachSendFormIsReadBackCappedByMaxThenUpToTheTimeout(){
		String topic = "old-sends" + run;
		KafkaClient kafka = new KafkaClient();
		kafka.initProducer();
		kafka.sendMsgs(topic, "k0", "v0");
		kafka.sendMsgs(message(topic, "k1", "v1"));
		kafka.sendMsgs(Arrays.asList(message(topic, "k2", "v2"), message(topic, "k3", "v3")));
		kafka.closeProducer();
		kafka.initConsumer(ZOOKEEPER, topic, topic);
		// Max 3 of the four sent, so exactly three return and one stays for the next call.
		List<Message> msgs = kafka.getMsgs(topic, 3);
		assertEquals(3, msgs.size());
		msgs.addAll(kafka.getMsgs(topic));
		kafka.closeConsumer();
		assertEquals(4, msgs.size());
		for(int i = 0; i < 4; i++)
			assertSent(topic, i, msgs.get(i));
	}

	@Test
	public void callbackGetsBatchesOfLimitThenTheRemainderAtTheTimeout(){
		String topic = "old-batches" + run;
		final List<Integer> sizes = new ArrayList<Integer>();
		ConsumerCb cb = new ConsumerCb(){
			public void init(){}
			public void release(){}
			public void doJob(List<Message> msgs){
				sizes.add(msgs.size());
			}
		};
		KafkaClient kafka = new KafkaClient();
		// Returns -1 before initConsumer, without calling the callback.
		assertEquals(-1, kafka.getMsgs(topic, cb, 2));
		kafka.initProducer();
		for(int i = 0; i < 5; i++)
			kafka.sendMsgs(topic, "k" + i, "v" + i);
		kafka.closeProducer();
		kafka.initConsumer(ZOOKEEPER, topic, topic);
		assertEquals(-1, kafka.getMsgs(topic, null, 2));
		// Five messages with limit 2 reach doJob as 2, 2, then the leftover 1, and the call ends
		// returning -2.
		assertEquals(-2, kafka.getMsgs(topic, cb, 2));
		kafka.closeConsumer();
		assertEquals(Arrays.asList(2, 2, 1), sizes);
	}
}
