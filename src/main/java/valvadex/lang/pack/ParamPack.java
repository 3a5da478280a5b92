/*
 * A message made of an int id and a MapValue body; the typed put and get calls pass straight
 * through to the body, which travels as one type-coded value after id. reponse builds the answer
 * to a request by carrying over its id, identity fields and body.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** A request, reply or boot message: a command id and a map body. */
public class ParamPack extends AbstractPack {
	public int id;
	/**
	 * Starts empty so that puts work on a fresh pack; setMapValue and read replace it.
	 */
	private MapValue body = new MapValue();

	public short getPackType() {
		return PARAM;
	}

	/** The reply to this request: the same id, identity and body. */
	public ParamPack reponse() {
		ParamPack p = new ParamPack();
		p.id = id;
		p.pcode = pcode;
		p.oid = oid;
		p.onode = onode;
		p.time = time;
		// The body is shared, not copied, so a put on the reply also changes this request's body.
		p.body = body;
		return p;
	}

	public void setMapValue(MapValue m) {
		body = m;
	}

	public ParamPack put(String key, Value v) {
		body.put(key, v);
		return this;
	}

	public ParamPack put(String key, String v) {
		body.put(key, v);
		return this;
	}

	public ParamPack put(String key, long v) {
		body.put(key, v);
		return this;
	}

	public Value get(String key) {
		return body.get(key);
	}

	public String getText(String key) {
		return body.getText(key);
	}

	public long getLong(String key) {
		return body.getLong(key);
	}

	public int getInt(String key) {
		return body.getInt(key);
	}

	public boolean containsKey(String key) {
		return body.containsKey(key);
	}

	public ListValue newList(String key) {
		return body.newList(key);
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(id);
		out.writeValue(body);
	}

	public void read(DataInputX in) {
		super.read(in);
		id = in.readInt();
		// A body written as null (type 0) reads back as null.
		body = (MapValue) in.readValue();
	}

	public String toString() {
		return "ParamPack{id=" + id + ", pcode=" + pcode + ", oid=" + oid + ", onode=" + onode + ", time=" + time
				+ ", body=" + body + "}";
	}

	public String toFormatString() {
		StringBuilder sb = new StringBuilder("ParamPack id=" + id + " pcode=" + pcode + " oid=" + oid + " onode=" + onode
				+ " time=" + time);
		for (String k : body.keyArray())
			sb.append("\n  ").append(k).append('=').append(body.get(k));
		return sb.toString();
	}
}
