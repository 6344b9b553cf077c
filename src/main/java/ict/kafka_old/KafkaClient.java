/*
 * Wraps a Kafka producer and the ZooKeeper-based high-level consumer in one object that converts
 * records to and from Message. The constructor only fills default producer and consumer property
 * sets. An initProducer call must come before sendMsgs, and an initConsumer call before getMsgs;
 * otherwise those methods log an error and return early. Each initConsumer overload shuts down any
 * previous connector and subscribes with one stream per topic. Most overloads also write their
 * arguments into the shared consumer_props, so those settings stay in effect for later calls.
 */
package ict.kafka_old;

import ict.kafka.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;
import kafka.utils.VerifiableProperties;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class KafkaClient {
	/**
	 * Producer settings. initProducer(String) edits this object and initProducer(Properties)
	 * replaces it, so each later initProducer call builds from whatever it holds then.
	 */
	private Properties producer_props = null;
	/**
	 * Consumer settings shared by all initConsumer overloads. Their put and remove calls persist:
	 * after a call with timeout_ms -1, the default timeout stays removed for later overloads that
	 * do not set one.
	 */
	private Properties consumer_props = null;
	private KafkaProducer<String, String> producer = null;
	private ConsumerConnector consumer = null;
	/**
	 * Maps each topic to the streams returned by createMessageStreams. Every overload asks for one
	 * stream per topic, so getMsgs always reads index 0.
	 */
	private Map<String, List<KafkaStream<String, String>>> kafkaStreamMap = null;
	private Logger logger = Logger.getLogger(KafkaClient.class.getName());
	
	/**
	 * Opens no connection; that waits for an init method. String serializers for key and value
	 * match the KafkaProducer<String, String> type, and acks all makes a send complete only after
	 * the in-sync replicas confirm it.
	 */
	public KafkaClient(){
		producer_props = new Properties();
		producer_props.put("bootstrap.servers", "localhost:9092");
		producer_props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		producer_props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		producer_props.put("acks", "all");
		
		consumer_props = new Properties();
		consumer_props.put("group.id", "kafka-group");
		consumer_props.put("zookeeper.connect", "localhost:2181");
		// A group with no committed offset starts from the earliest retained message.
		consumer_props.put("auto.offset.reset", "smallest");
		consumer_props.put("auto.commit.enable", "true");
		// With this set, the consumer iterator throws ConsumerTimeoutException after 3000 ms
		// without a message, which is how the getMsgs loops normally end.
		consumer_props.put("consumer.timeout.ms", "3000");
	}
	
	public void initProducer(){
		producer = new KafkaProducer<String, String>(producer_props);
	}
	
	/**
	 * Changes only the broker list, keeping the other defaults. The change is written into
	 * producer_props, so it persists.
	 */
	public void initProducer(String broker_list){
		producer_props.put("bootstrap.servers", broker_list);
		producer = new KafkaProducer<String, String>(producer_props);
	}
	
	/**
	 * The caller's object becomes producer_props, so it must itself supply serializers for String
	 * keys and values.
	 */
	public void initProducer(Properties props){
		producer_props = props;
		producer = new KafkaProducer<String, String>(producer_props);
	}
	
	public void closeProducer(){
		if(producer != null)
			producer.close();
	}
	
	/**
	 * Uses the current consumer_props, which may still hold group, ZooKeeper, offset or timeout
	 * values written by earlier overloads.
	 */
	public void initConsumer(String topic){
		closeConsumer();
		// The new connector joins the group named in consumer_props. Shutting down the old one
		// first leaves at most one connector running per client.
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		// A count of 1 asks for a single stream for the topic, the only one getMsgs reads.
		topicCountMap.put(topic, new Integer(1)); 
		// The decoders turn raw key and value bytes into Strings, which gives the streams their
		// String types.
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	public void initConsumer(String[]topics){
		closeConsumer();
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		// A topic listed twice collapses into one map entry, still with a single stream.
		for(String topic:topics)
			topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}	
	
	/**
	 * group_id and zookeeper_cluster overwrite the stored values, so a later initConsumer(topic)
	 * reuses them.
	 */
	public void initConsumer(String zookeeper_cluster, String group_id, String topic){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	public void initConsumer(String zookeeper_cluster, String group_id, String[]topics){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		for(String topic:topics)
			topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	public void initConsumer(String zookeeper_cluster, String group_id, String topic, String offset_reset){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		// offset_reset is passed through unchecked. It only matters for a group that has no
		// committed offset yet.
		consumer_props.put("auto.offset.reset", offset_reset);
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	public void initConsumer(String zookeeper_cluster, String group_id, String[]topics, String offset_reset){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		consumer_props.put("auto.offset.reset", offset_reset);
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		for(String topic:topics)
			topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	/**
	 * Besides the group and ZooKeeper address, this sets how long hasNext waits. The value stays
	 * in consumer_props for later calls.
	 */
	public void initConsumer(String zookeeper_cluster, String group_id, String topic, long timeout_ms){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		// -1 means block without a consumer timeout
		if(timeout_ms == -1){
			consumer_props.remove("consumer.timeout.ms");
		} else {
			// Any value other than -1 is stored as text; 9000 becomes the string "9000", which
			// ConsumerConfig reads back.
			consumer_props.put("consumer.timeout.ms", timeout_ms+"");
		}
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	public void initConsumer(String zookeeper_cluster, String group_id, String[]topics, long timeout_ms){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		if(timeout_ms == -1){
			consumer_props.remove("consumer.timeout.ms");
		} else {
			consumer_props.put("consumer.timeout.ms", timeout_ms+"");
		}
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		for(String topic:topics)
			topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	/**
	 * Combines offset reset and timeout; all four settings persist in consumer_props.
	 */
	public void initConsumer(String zookeeper_cluster, String group_id, String topic, String offset_reset, long timeout_ms){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		consumer_props.put("auto.offset.reset", offset_reset);
		if(timeout_ms == -1){
			consumer_props.remove("consumer.timeout.ms");
		} else {
			consumer_props.put("consumer.timeout.ms", timeout_ms+"");
		}
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	public void initConsumer(String zookeeper_cluster, String group_id, String[]topics, String offset_reset, long timeout_ms){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("zookeeper.connect", zookeeper_cluster);
		consumer_props.put("auto.offset.reset", offset_reset);
		if(timeout_ms == -1){
			consumer_props.remove("consumer.timeout.ms");
		} else {
			consumer_props.put("consumer.timeout.ms", timeout_ms+"");
		}
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		for(String topic:topics)
			topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	/**
	 * The caller's Properties object becomes consumer_props itself, so later overloads that put or
	 * remove keys change that same object.
	 */
	public void initConsumer(Properties props, String topic){
		closeConsumer();
		consumer_props = props;
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties()); 
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	/**
	 * Same as the single-topic Properties form, with one stream for each listed topic.
	 */
	public void initConsumer(Properties props, String[]topics){
		closeConsumer();
		consumer_props = props;
		consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumer_props));
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		for(String topic:topics)
			topicCountMap.put(topic, new Integer(1)); 
		StringDecoder keyDecoder = new StringDecoder(new VerifiableProperties()); 
		StringDecoder valueDecoder = new StringDecoder(new VerifiableProperties());
		kafkaStreamMap = consumer.createMessageStreams(topicCountMap, keyDecoder, valueDecoder);
	}
	
	/**
	 * Stops the current connector. Every initConsumer overload calls this first, and main calls it
	 * when done.
	 */
	public void closeConsumer(){
		if(consumer != null)
			consumer.shutdown();
	}
	
	/**
	 * Asynchronous: send queues the record and this method returns at once, so success or failure
	 * is known only in the callback, which logs it. topic and key are final because the anonymous
	 * callback captures them.
	 */
	public void sendMsgs(final String topic, final String key, String value){
		if(producer == null){
			logger.error("Producer is not initialized, please initialize it first.");
			return;
		}
		ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic, key, value);
		// The callback runs when the send is acknowledged or fails. metadata is read only in the
		// else branch, which runs only when e is null.
		producer.send(record, new Callback(){
			@Override
			public void onCompletion(RecordMetadata metadata, Exception e) {
				if(e != null){
					e.printStackTrace();
					logger.error("Send msg failure, topic:"+topic+" key:"+key);
					logger.error("Error msg: "+e.getMessage());
				} else {
					logger.info("Send msg success, topic:"+metadata.topic()+" key:"+key+" offset:"+metadata.offset());			
				}
			}
		});		
	}
	
	/**
	 * Same as the three-argument form, but topic, key and value come from msg. The callback
	 * captures msg and reads it again when it runs.
	 */
	public void sendMsgs(final Message msg){
		if(producer == null){
			logger.error("Producer is not initialized, please initialize it first.");
			return;
		}
		ProducerRecord<String, String> record = new ProducerRecord<String, String>(msg.getTopic(), msg.getKey(), msg.getValue());
		producer.send(record, new Callback(){
			@Override
			public void onCompletion(RecordMetadata metadata, Exception e) {
				if(e != null){
					e.printStackTrace();
					logger.error("Send msg failure, topic:"+msg.getTopic()+" key:"+msg.getKey());
					logger.error("Error msg: "+e.getMessage());
				} else {
					logger.info("Send msg success, topic:"+metadata.topic()+" key:"+msg.getKey()+" offset:"+metadata.offset());			
				}
			}
		});			
	}
	
	/**
	 * Issues one asynchronous send per message, in list order, each with its own callback. An
	 * empty list sends nothing, and a failed send does not stop the others.
	 */
	public void sendMsgs(List<Message> msgs){
		if(producer == null){
			logger.error("Producer is not initialized, please initialize it first.");
			return;
		}
		for(final Message msg:msgs){
			ProducerRecord<String, String> record = new ProducerRecord<String, String>(msg.getTopic(), msg.getKey(), msg.getValue());
			producer.send(record, new Callback(){
				@Override
				public void onCompletion(RecordMetadata metadata, Exception e) {
					if(e != null){
						e.printStackTrace();
						logger.error("Send msg failure, topic:"+msg.getTopic()+" key:"+msg.getKey());
						logger.error("Error msg: "+e.getMessage());
					} else {
						logger.info("Send msg success, topic:"+metadata.topic()+" key:"+msg.getKey()+" offset:"+metadata.offset());			
					}
				}
			});
		}
	}
	
	/**
	 * Returns null only when no consumer is set up; errors yield a partial or empty list. Normally
	 * the read ends at the consumer timeout. If the timeout was removed, the loop waits for new
	 * messages and does not return while the stream stays open.
	 */
	public List<Message> getMsgs(String topic){
		if(consumer == null || kafkaStreamMap == null){
			logger.error("consumer is not initialized, please initialize it first.");
			return null;
		} 
		List<Message> msgs = new ArrayList<Message>();
		try {
			// A topic that was not subscribed gives null from the map. The resulting exception
			// falls into the generic catch, so an empty list comes back.
			KafkaStream<String, String> stream = kafkaStreamMap.get(topic).get(0);
			ConsumerIterator<String, String> it = stream.iterator();
			// hasNext blocks until a message arrives. After the configured timeout it throws
			// ConsumerTimeoutException rather than returning false.
			while(it.hasNext()){
				MessageAndMetadata<String, String> msgMeta = it.next();
				Message msg = new Message();
				msg.setTopic(msgMeta.topic());
				msg.setKey(msgMeta.key());
				msg.setPartition(msgMeta.partition());
				msg.setOffset(msgMeta.offset());
				msg.setValue(msgMeta.message());
				msgs.add(msg);
				// Only this getMsgs form also prints each message to standard output.
				System.out.println("topic:"+msgMeta.topic()+" key:"+msgMeta.key()+" partition:"+msgMeta.partition()+" offset:"+msgMeta.offset()+" value:"+msgMeta.message());
			}
		} catch(ConsumerTimeoutException e1) {
			logger.debug("No new msgs are received within the specified time, return.");
		} catch (Exception e2) {
			e2.printStackTrace();
			logger.error("get Msgs from kafka failure, error msg: "+e2.getMessage());
		} 
		return msgs;
	}
	
	/**
	 * Stops after max messages or at the timeout, whichever comes first. max is decremented before
	 * the comparison, so max 2000 breaks at the 2000th message. A max of 0 or less never reaches
	 * 0, so the read runs until the timeout, like the one-argument form.
	 */
	public List<Message> getMsgs(String topic, int max){
		if(consumer == null || kafkaStreamMap == null){
			logger.error("consumer is not initialized, please initialize it first.");
			return null;
		} 
		List<Message> msgs = new ArrayList<Message>();
		try {
			KafkaStream<String, String> stream = kafkaStreamMap.get(topic).get(0);
			ConsumerIterator<String, String> it = stream.iterator();
			while(it.hasNext()){
				MessageAndMetadata<String, String> msgMeta = it.next();
				Message msg = new Message();
				msg.setTopic(msgMeta.topic());
				msg.setKey(msgMeta.key());
				msg.setPartition(msgMeta.partition());
				msg.setOffset(msgMeta.offset());
				msg.setValue(msgMeta.message());
				msgs.add(msg);
				if(--max == 0)
					break;
			}
		} catch(ConsumerTimeoutException e1) {
			logger.debug("No new msgs are received within the specified time, return.");
		} catch (Exception e2) {
			e2.printStackTrace();
			logger.error("get Msgs from kafka failure, error msg: "+e2.getMessage());
		} 
		return msgs;
	}
	
	/**
	 * Hands cb batches of limit messages, and at the timeout the rest gathered since the last batch.
	 * Returns -1 when not initialized or cb is null, and -2 on timeout or error. It returns 0 only
	 * if the iterator ends without an exception. With a timeout configured, an idle topic
	 * therefore yields -2, the same as a failure.
	 */
	public int getMsgs(String topic, ConsumerCb cb, int limit){
		// -1 here and for a null cb lets callers tell a setup problem apart from the -2 of a read
		// that ran.
		if(consumer == null || kafkaStreamMap == null){
			logger.error("consumer is not initialized, please initialize it first.");
			return -1;
		} 
		if(cb == null){
			logger.error("ConsumerCb is null.");
			return -1;
		}
		// -1 selects the default batch size
		if(limit == -1)
			limit = 500;
		// The same list object is reused for every batch and cleared right after doJob returns, so
		// cb must copy anything it keeps beyond the call.
		List<Message> msgs = new ArrayList<Message>();
		// limit must be positive or -1. A limit of 0 makes the modulo throw, which the generic
		// catch turns into -2 before any batch is delivered.
		try {
			KafkaStream<String, String> stream = kafkaStreamMap.get(topic).get(0);
			ConsumerIterator<String, String> it = stream.iterator();
			while(it.hasNext()){
				MessageAndMetadata<String, String> msgMeta = it.next();
				Message msg = new Message();
				msg.setTopic(msgMeta.topic());
				msg.setKey(msgMeta.key());
				msg.setPartition(msgMeta.partition());
				msg.setOffset(msgMeta.offset());
				msg.setValue(msgMeta.message());
				msgs.add(msg);
				// The list is cleared after each batch, so this fires when the size reaches limit.
				// With the default 500, doJob runs at every 500th message, and once more at the timeout
				// for a remainder.
				if(msgs.size()%limit == 0){
					cb.doJob(msgs);
					msgs.clear();
				}
			}
		} catch(ConsumerTimeoutException e1) {
			logger.debug("No new msgs are received within the specified time, return.");
			// On timeout, a partial batch is still handed to cb before returning; with limit 500
			// and 1120 messages read, doJob gets 500, 500 and then 120.
			if(!msgs.isEmpty()){
				cb.doJob(msgs);
				msgs.clear();
			}
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			logger.error("get Msgs from kafka failure, error msg: "+e2.getMessage());
			return -2;
		} 
		return 0;
	}
	
	public static void main(String[] args){
		// The log4j settings are loaded from a relative path, so the program must run from the
		// directory that contains conf.
		PropertyConfigurator.configure("conf/log4j.properties");	
		KafkaClient kafka = new KafkaClient();
		// Consumes with a 9000 ms timeout instead of the default 3000.
		// The first argument, when given, replaces the default ZooKeeper address.
		String zookeeper = args.length > 0 ? args[0] : "10.61.1.18:12181";
		// The long literal selects the timeout overload. On the group's first run, with no
		// committed offset, reading starts from the earliest message.
		kafka.initConsumer(zookeeper, "test-group", "page_visits", 9000);
		// Returns after 2000 messages, or once 9000 ms pass without a new one.
		List<Message> msgs = kafka.getMsgs("page_visits", 2000);
		System.out.println("msg size:"+msgs.size());
		for(Message msg:msgs){
			System.out.println("topic:"+msg.getTopic()+" key:"+msg.getKey()+" partition:"+msg.getPartition()+" offset:"+msg.getOffset()+" value:"+msg.getValue());
		}
		kafka.closeConsumer();
	}
}
