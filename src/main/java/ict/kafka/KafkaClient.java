/*
 * Wraps one Kafka producer and one Kafka consumer, both with string keys and values, behind a
 * single object. The constructor fills in default properties and starts a background commit
 * thread. One of the initProducer or initConsumer overloads must then build the client. Until
 * then, sendMsgs and getMsgs only log an error and return early, with null or -1 for reads. Sends
 * are asynchronous, and a callback logs each record's outcome. Reads and the background thread
 * share the consumer and take turns through an atomic flag; both commit offsets synchronously
 * because automatic commit is switched off.
 */
package ict.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class KafkaClient {
	/**
	 * These start as the defaults set in the constructor. The broker-list and group overloads
	 * write keys into these same objects, so a value set by one init call carries into a later
	 * call that does not set it.
	 */
	private Properties producer_props = null;
	private Properties consumer_props = null;
	private KafkaProducer<String, String> producer = null;
	private KafkaConsumer<String, String> consumer = null;
	private Logger logger = Logger.getLogger(KafkaClient.class.getName());
	// guards the consumer, which is not safe for concurrent use.
	private AtomicBoolean consumer_inuse = new AtomicBoolean(false);
	/**
	 * Built with the client and started in the constructor, so it runs for every instance, whether
	 * or not a consumer is ever created. It skips the commit while consumer is null.
	 */
	private OffsetCommitThread octhread = new OffsetCommitThread("OffsetCommitThr");
	
	/**
	 * Commits the consumer offsets every few seconds until closed.
	 */
	public class OffsetCommitThread extends Thread{
		/**
		 * Set by close(). The loop only checks it at the top of each pass, so a pass already under
		 * way, including its commit, still finishes after close returns.
		 */
		private AtomicBoolean finished = new AtomicBoolean(false);
		
		public OffsetCommitThread(String name){
			super(name);
		}
		
		public void close(){
			finished.set(true);
		}
		
		@Override
		public void run(){
			while(!finished.get()){
				try{
					// Retries every 500 ms until it moves the flag from false to true, so the
					// commit never runs while a getMsgs call holds the consumer.
					while(!consumer_inuse.compareAndSet(false, true)){
						Thread.sleep(500);
					}
					if(consumer != null){
						System.out.println("commit sync.");
						consumer.commitSync();
					}
				}
				catch(Exception e){
					e.printStackTrace();
					logger.error(e.getMessage());
				}
				finally{
					consumer_inuse.set(false);
				}
				try {
					// Sleeps five seconds between commits with the flag released, which gives
					// getMsgs calls the consumer in between.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public KafkaClient(){
		//
		// set the prop for producer.
		//
		producer_props = new Properties();
		// These defaults are used by initProducer() with no arguments; the broker list can be
		// replaced through initProducer(String).
		producer_props.put("bootstrap.servers", "localhost:9092");
		producer_props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		producer_props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		producer_props.put("acks", "all");
		//
		// set the prop for consumer.
		//
		consumer_props = new Properties();
		consumer_props.put("bootstrap.servers", "localhost:9092");
		consumer_props.put("group.id", "kafka-group");
		// With this off, offsets move only through the explicit commitSync calls in getMsgs and in
		// the background thread.
		consumer_props.put("enable.auto.commit", "false");
		// A group with no committed offset starts reading from the oldest retained record.
		consumer_props.put("auto.offset.reset", "earliest");
		consumer_props.put("heartbeat.interval.ms", "3000");
		consumer_props.put("session.timeout.ms", "30000");
		consumer_props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consumer_props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		// A daemon, so a program that only sends can still exit.
		octhread.setDaemon(true);
		octhread.start();
	}
	
	public void initProducer(){
		producer = new KafkaProducer<String, String>(producer_props);
	}
	
	/**
	 * Changes only the broker list and keeps the serializer and acks defaults. The new value stays
	 * in producer_props for later calls to initProducer().
	 */
	public void initProducer(String broker_list){
		producer_props.put("bootstrap.servers", broker_list);
		producer = new KafkaProducer<String, String>(producer_props);
	}
	
	/**
	 * Replaces every default, so the given properties must name the brokers and serializers
	 * themselves for KafkaProducer to start.
	 */
	public void initProducer(Properties props){
		producer_props = props;
		producer = new KafkaProducer<String, String>(producer_props);
	}
	
	/**
	 * close kafka producer
	 * 
	 */
	public void closeProducer(){
		// A second call does nothing, because the first call sets producer to null.
		if(producer != null){
			producer.close();
			producer = null;
		}
	}
	
	/**
	 * init kafka consumer with the topic.
	 * 
	 * @param topic
	 */
	public void initConsumer(String topic){
		// Closes any earlier consumer first, so the instance holds at most one consumer and one
		// subscription at a time.
		closeConsumer();
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topic));
	}
	
	/**
	 * init kafka consumer with topics.
	 * 
	 * @param topics
	 */
	public void initConsumer(String[] topics){
		closeConsumer();
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topics));
	}
	
	/**
	 * init kafka consumer with broker_list, group_id, topic.
	 * 
	 * @param broker_list
	 * @param group_id
	 * @param topic
	 */
	public void initConsumer(String broker_list, String group_id, String topic){
		closeConsumer();
		// These values are written into consumer_props, so a later initConsumer(topic) call keeps
		// this group and broker list.
		consumer_props.put("group.id", group_id);
		consumer_props.put("bootstrap.servers", broker_list);
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topic));
	}
	
	/**
	 * init kafka consumer with broker_list, group_id, topics.
	 * 
	 * @param broker_list
	 * @param group_id
	 * @param topics
	 */
	public void initConsumer(String broker_list, String group_id, String[] topics){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("bootstrap.servers", broker_list);
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topics));
	}
	
	/**
	 * init kafka consumer with broker_list, group_id, topic, offset_reset.
	 * 
	 * @param broker_list
	 * @param group_id
	 * @param topic
	 * @param offset_reset
	 */
	public void initConsumer(String broker_list, String group_id, String topic, String offset_reset){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("bootstrap.servers", broker_list);
		// offset_reset replaces the earliest default and stays in effect for later init calls.
		consumer_props.put("auto.offset.reset", offset_reset);
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topic));
	}
	
	/**
	 * init kafka consumer with broker_list, group_id, topics, offset_reset.
	 * 
	 * @param broker_list
	 * @param group_id
	 * @param topics
	 * @param offset_reset
	 */
	public void initConsumer(String broker_list, String group_id, String[] topics, String offset_reset){
		closeConsumer();
		consumer_props.put("group.id", group_id);
		consumer_props.put("bootstrap.servers", broker_list);
		consumer_props.put("auto.offset.reset", offset_reset);
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topics));
	}
	
	/**
	 * init kafka consumer with props, topic
	 * 
	 * @param props
	 * @param topic
	 */
	public void initConsumer(Properties props, String topic){
		closeConsumer();
		consumer_props = props;
		// Forced off whatever the caller set, because offsets are committed by hand here. This
		// also writes into the caller's own Properties object.
		consumer_props.put("enable.auto.commit", "false");
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topic));
	}
	
	/**
	 * init kafka consumer with props, topics
	 * 
	 * @param props
	 * @param topics
	 */
	public void initConsumer(Properties props, String[] topics){
		closeConsumer();
		consumer_props = props;
		consumer_props.put("enable.auto.commit", "false");
		consumer = new KafkaConsumer<String, String>(consumer_props);
		consumer.subscribe(Arrays.asList(topics));
	}
	
	public void closeConsumer(){
		// Nulling the field tells the background thread and getMsgs that no consumer exists.
		if(consumer != null){
			consumer.close();
			consumer = null;
		}
	}

	/**
	 * Returns as soon as the record is handed to the producer. The result is only logged later,
	 * from the producer's I/O thread.
	 */
	public void sendMsgs(String topic, String key, String value){		
		if(producer == null){
			logger.error("Producer is not initialized, please initialize it first.");
			return;
		}
		ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic, key, value);
		producer.send(record, new Callback(){
			public void onCompletion(RecordMetadata metadata, Exception e){
				if(e != null){
					e.printStackTrace();
					logger.error("Send msg failure, topic:"+topic+" key:"+key);
					logger.error("Error msg: "+ e.getMessage());
					return;
				}
				logger.info("Send msg success, topic:"+metadata.topic()+" key:"+key + " partition:" + metadata.partition() + " offset:"
						+ metadata.offset());
			}
		});
	}
	
	/**
	 * Same as the topic/key/value overload, with all three taken from msg. The callback reads msg
	 * again when it runs.
	 */
	public void sendMsgs(Message msg){		
		if(producer == null){
			logger.error("Producer is not initialized, please initialize it first.");
			return;
		}
		ProducerRecord<String, String> record = new ProducerRecord<String, String>(msg.getTopic(), msg.getKey(), msg.getValue());
		producer.send(record, new Callback(){
			public void onCompletion(RecordMetadata metadata, Exception e){
				if(e != null){
					e.printStackTrace();
					logger.error("Send msg failure, topic:"+ msg.getTopic() +" key:"+ msg.getKey());
					logger.error("Error msg: "+ e.getMessage());
					return;
				}
				logger.info("Send msg success, topic:"+metadata.topic()+" key:"+ msg.getKey()
				+ " partition:" + metadata.partition() + " offset:"+ metadata.offset());
			}
		});
	}
	
	public void sendMsgs(List<Message> msgs){		
		if(producer == null){
			logger.error("Producer is not initialized, please initialize it first.");
			return;
		}
		// Sends every message in list order without waiting for any of them. Each record has its
		// own callback, so a failed send does not stop the rest.
		for(final Message msg : msgs){
			ProducerRecord<String, String> record = new ProducerRecord<String, String>(msg.getTopic(), msg.getKey(), msg.getValue());
			producer.send(record, new Callback(){
					public void onCompletion(RecordMetadata metadata, Exception e){
						if(e != null){
							e.printStackTrace();
							logger.error("Send msg failure, topic:"+ msg.getTopic() +" key:"+ msg.getKey());
							logger.error("Error msg: "+ e.getMessage());
							return;
						}
						logger.info("Send msg success, topic:"+metadata.topic()+" key:"+ msg.getKey()
						+ " partition:" + metadata.partition() + " offset:"+ metadata.offset());
					}
				});
		}
	}
	
	/**
	 * Get messages from kafka.
	 * 
	 * @return the fetched messages, or null on failure
	 */
	public List<Message> getMsgs(){		
		if(consumer == null){
			logger.error("consumer is not initialized, please initialize it first.");
			return null;
		}
		List<Message> msgs = new ArrayList<Message>();
		try{
			// Waits in 500 ms steps while the commit thread holds the consumer. The flag is
			// released in the finally block, even when the poll or the commit throws.
			while(!consumer_inuse.compareAndSet(false, true)){
				Thread.sleep(500);
			}
			// Waits up to 100 ms for records. An empty batch is normal: it skips the commit and
			// returns an empty list, not null.
			ConsumerRecords<String, String> records = consumer.poll(100);
			if(records.count() > 0){
				System.out.println("commitSync");
				// Commits the positions just past this batch before converting it. If the caller
				// fails after this point, these records are not delivered to the group again.
				consumer.commitSync();
			}
			logger.info("fetch records size:"+records.count());
			for(ConsumerRecord<String, String> record : records){
				Message msg = new Message();
				msg.setTopic(record.topic());
				msg.setKey(record.key());
				msg.setPartition(record.partition());
				msg.setOffset(record.offset());
				msg.setValue(record.value());
				msgs.add(msg);
			}
			return msgs;
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("get Msgs from kafka failure, error msg: " + e.getMessage());
			return null;
		}
		finally{
			consumer_inuse.set(false);
		}
	}
	
	/**
	 * Get messages and put them to msgs.
	 * 
	 * @param msgs
	 * @return the size of msgs, or -1 on failure
	 */
	public long getMsgs(List<Message> msgs){		
		// Returns -1 without touching msgs when no consumer exists.
		if(consumer == null){
			logger.error("consumer is not initialized, please initialize it first.");
			return -1;
		}
		try{
			while(!consumer_inuse.compareAndSet(false, true)){
				Thread.sleep(500);
			}
			ConsumerRecords<String, String> records = consumer.poll(100);
			if(records.count() > 0){
				System.out.println("commitSync");
				consumer.commitSync();
			}
			logger.info("fetch records size:"+records.count());
			for(ConsumerRecord<String, String> record : records){
				Message msg = new Message();
				msg.setTopic(record.topic());
				msg.setKey(record.key());
				msg.setPartition(record.partition());
				msg.setOffset(record.offset());
				msg.setValue(record.value());
				// Appends to the caller's list, so the returned size also counts earlier entries.
				// For example, a list that already holds 3 messages and receives 2 more returns 5.
				msgs.add(msg);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("get Msgs from kafka failure, error msg: " + e.getMessage());
			return -1;
		}
		finally{
			consumer_inuse.set(false);
		}
		return msgs.size();
	}
	/**
	 * 
	 * @param timeout ms 
	 * @return the fetched messages, or null on failure
	 */
	public List<Message> getMsgs(long timeout){		
		if(consumer == null){
			logger.error("consumer is not initialized, please initialize it first.");
			return null;
		}
		List<Message> msgs = new ArrayList<Message>();
		try{
			while(!consumer_inuse.compareAndSet(false, true)){
				Thread.sleep(500);
			}
			// Same as getMsgs(), but the poll wait comes from the caller in milliseconds. A
			// timeout of 0 returns at once with whatever records are already fetched.
			ConsumerRecords<String, String> records = consumer.poll(timeout);
			if(records.count() > 0){
				System.out.println("commitSync");
				consumer.commitSync();
			}
			logger.info("fetch records size:"+records.count());
			for(ConsumerRecord<String, String> record : records){
				Message msg = new Message();
				msg.setTopic(record.topic());
				msg.setKey(record.key());
				msg.setPartition(record.partition());
				msg.setOffset(record.offset());
				msg.setValue(record.value());
				msgs.add(msg);
			}
			return msgs;
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("get Msgs from kafka failure, error msg: " + e.getMessage());
			return null;
		}
		finally{
			consumer_inuse.set(false);
		}
	}
	
	/**
	 * Combines both variants: it fills the caller's list and uses the caller's poll timeout. It
	 * returns the list's total size, or -1 on failure.
	 */
	public long getMsgs(List<Message> msgs, long timeout){		
		if(consumer == null){
			logger.error("consumer is not initialized, please initialize it first.");
			return -1;
		}
		try{
			while(!consumer_inuse.compareAndSet(false, true)){
				Thread.sleep(500);
			}
			ConsumerRecords<String, String> records = consumer.poll(timeout);
			if(records.count() > 0){
				System.out.println("commitSync");
				consumer.commitSync();
			}
			logger.info("fetch records size:"+records.count());
			for(ConsumerRecord<String, String> record : records){
				Message msg = new Message();
				msg.setTopic(record.topic());
				msg.setKey(record.key());
				msg.setPartition(record.partition());
				msg.setOffset(record.offset());
				msg.setValue(record.value());
				msgs.add(msg);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error("get Msgs from kafka failure, error msg: " + e.getMessage());
			return -1;
		}
		finally{
			consumer_inuse.set(false);
		}
		return msgs.size();
	}
	
	public static void main(String[] args) {
		// Loads the log4j settings from a relative path, so the demo has to be started from the
		// directory that contains conf.
		PropertyConfigurator.configure("conf/log4j.properties");
		KafkaClient kafka = new KafkaClient();
		
		String group = "test-group0";
		String topic = "news_frm_dtube_doc";
		// The first argument, when given, replaces the default broker list.
		String brokers = args.length > 0 ? args[0] : "10.100.1.48:9092,10.100.1.49:9092,10.100.1.50:9092";
		// The demo builds only a consumer, so the producer methods are never called here.
		kafka.initConsumer(brokers, group, topic);
		System.out.println("__________________");
		while(true){
			List<Message> results = new ArrayList<Message>();
			// The return value is ignored. results is filled in place and stays empty when there
			// is no consumer or the poll fails.
			kafka.getMsgs(results, 100);
			if(results != null){
				System.out.println(results.size());
				for (Message msg : results) {
					System.out.println("topic:" + msg.getTopic() + " key:" + msg.getKey() + " partition:"
					+ msg.getPartition() + " offset:" + msg.getOffset() + " value:" + msg.getValue());
				}
			}
			try {
				// Pauses 200 ms between polls. The loop has no exit, so the process runs until it
				// is stopped.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	}

}
