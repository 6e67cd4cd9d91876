package org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers;

/**
 * Object descriptor. Each object in the MC is identified by an MOID (for use within the DL), as well as an 
 * OID which may be common with other objects from different MCs.
 *
 */
public class IODesc implements Comparable<IODesc>{
	
	private String OID;
	private String MOID;
	
	public IODesc(String OID, String MOID){
		this.OID = OID;
		this.MOID = MOID;
	}
	
	public String getOID(){
		return this.OID;
	}
	
	public String getMOID(){
		return this.MOID;
	}

	/**
	 * Ordering and equality use only the MOID. Two descriptors with the same MOID but different
	 * OIDs compare equal, and the collection diff relies on this.
	 */
	public int compareTo(IODesc o) {
		return this.MOID.compareTo(o.MOID);
	}
	
	@Override
	public boolean equals(Object obj) {
		return this.MOID.equals(((IODesc)obj).MOID);
	}
}
