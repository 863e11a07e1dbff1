/*
 * A Sorter whose compare returns -1 for any pair of objects. Its constructor ignores the record
 * store it is given.
 */
package unnamed;

public final class StringPairComparator implements Sorter {
	public int mode;
	
	public StringPairComparator(final FilterStore records) {
		
	}

	public final int compare(final Object first, final Object second) {
		return -1;
	}
	public final DataBuffer pairs =new  DataBuffer(DataBuffer.TYPE_OBJECT, 6);

	/**
	 * Returns 0 only when target is in mode 2 and the key and value in input equal its first two
	 * stored objects; otherwise -1.
	 */
	public final int rank(final Object target, Object input) {
		if(target==null||input==null) return -1;
		final StringPairComparator other=(StringPairComparator)target;
		final String[] kv=(String[])input;
		final String key=kv[0];
		final String value=kv[1];
		
		if(other.mode==2){
			final String id=(String)other.pairs.getObject(0);
			final String mid=(String)other.pairs.getObject(1);
			if(key.equals(id)&&value.equals(mid))
				return 0;
		}
		return -1;
	}
}
