/*
 * Tests the broker-based KafkaClient: each test sends, closes the producer, then opens a consumer
 * grouped by topic name and polls until the expected count arrives. A timestamp suffix keeps every
 * topic new, so offsets start at 0 in send order.
 */
package ict.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs against the local broker that stubs/local-kafka.sh starts.
 */
public class KafkaClientTest {
	private static final String BROKER = "localhost:9092";
	private final String run = "-" + System.currentTimeMillis();

	public static Message message(String topic, String key, String value){
		Message msg = new Message();
		msg.setTopic(topic);
		msg.setKey(key);
		msg.setValue(value);
		return msg;
	}

	/** Checks the message sent i-th to a new one-partition topic as "k"+i, "v"+i. */
	public static void assertSent(String topic, int i, Message msg){
		assertEquals(topic, msg.getTopic());
		assertEquals("k" + i, msg.getKey());
		assertEquals("v" + i, msg.getValue());
		assertEquals(0, msg.getPartition());
		// Offset equals send order on a fresh topic: the third message sent, i = 2, sits at offset
		// 2.
		assertEquals(i, msg.getOffset());
	}

	/**
	 * Calls getMsgs(msgs, 500) repeatedly, relying on it to append, until count messages arrive or
	 * 30 seconds pass; on timeout fewer come back and the size check fails.
	 */
	private static List<Message> read(KafkaClient kafka, int count){
		List<Message> msgs = new ArrayList<Message>();
		long end = System.currentTimeMillis() + 30000;
		while(msgs.size() < count && System.currentTimeMillis() < end)
			kafka.getMsgs(msgs, 500);
		return msgs;
	}

	@Test
	public void eachSendFormIsReadBackAsSent(){
		String topic = "sends" + run;
		KafkaClient kafka = new KafkaClient();
		kafka.initProducer(BROKER);
		kafka.sendMsgs(topic, "k0", "v0");
		kafka.sendMsgs(message(topic, "k1", "v1"));
		kafka.sendMsgs(Arrays.asList(message(topic, "k2", "v2"), message(topic, "k3", "v3")));
		kafka.closeProducer();
		kafka.initConsumer(BROKER, topic, topic);
		List<Message> msgs = read(kafka, 4);
		kafka.closeConsumer();
		assertEquals(4, msgs.size());
		for(int i = 0; i < 4; i++)
			assertSent(topic, i, msgs.get(i));
	}

	@Test
	public void aNewClientInTheGroupGetsOnlyWhatCameAfterTheCommit(){
		// The second client joins the same group after the first closed its consumer, so it should
		// start after the first's committed offset and see only k2 at offset 2.
		String topic = "commits" + run;
		KafkaClient first = new KafkaClient();
		first.initProducer(BROKER);
		first.sendMsgs(topic, "k0", "v0");
		first.sendMsgs(topic, "k1", "v1");
		first.closeProducer();
		first.initConsumer(BROKER, topic, topic);
		assertEquals(2, read(first, 2).size());
		first.closeConsumer();
		assertNull(first.getMsgs());

		KafkaClient second = new KafkaClient();
		second.initProducer(BROKER);
		second.sendMsgs(topic, "k2", "v2");
		second.closeProducer();
		second.initConsumer(BROKER, topic, topic);
		List<Message> msgs = read(second, 1);
		second.closeConsumer();
		assertEquals(1, msgs.size());
		assertSent(topic, 2, msgs.get(0));
	}

	@Test
	public void beforeInitGetMsgsFailsAndSendMsgsOnlyLogs(){
		// Without init, list forms return null, count forms return -1, and sends must not throw or
		// touch the list.
		KafkaClient kafka = new KafkaClient();
		List<Message> msgs = new ArrayList<Message>();
		assertNull(kafka.getMsgs());
		assertNull(kafka.getMsgs(100));
		assertEquals(-1, kafka.getMsgs(msgs));
		assertEquals(-1, kafka.getMsgs(msgs, 100));
		kafka.sendMsgs("none", "k0", "v0");
		kafka.sendMsgs(message("none", "k0", "v0"));
		kafka.sendMsgs(Arrays.asList(message("none", "k0", "v0")));
		assertEquals(0, msgs.size());
	}
}
