/*
 * Mutable holder for one record's topic, key, partition, offset and value; tests build it with
 * topic, key and value to send, and read it back with all five set.
 */
package ict.kafka;

/**
 * One Kafka record as the clients send and return it.
 */
public class Message {
	private String topic = null;
	private String key = null;
	/**
	 * Partition and offset default to 0 until set.
	 */
	private int partition;
	private long offset;
	private String value = null;

	public String getTopic(){
		return topic;
	}

	public void setTopic(String topic){
		this.topic = topic;
	}

	public String getKey(){
		return key;
	}

	public void setKey(String key){
		this.key = key;
	}

	public int getPartition(){
		return partition;
	}

	public void setPartition(int partition){
		this.partition = partition;
	}

	public long getOffset(){
		return offset;
	}

	public void setOffset(long offset){
		this.offset = offset;
	}

	public String getValue(){
		return value;
	}

	public void setValue(String value){
		this.value = value;
	}
}
