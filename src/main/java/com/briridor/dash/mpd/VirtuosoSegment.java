package com.briridor.dash.mpd;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/** Abstract class representing a media segment. */
public abstract class VirtuosoSegment extends ElementTree {

	/** unambiguous identifier for this segment. */
	String representationId;
	/** bandwidth for this segment. */
	int bandwidth;
	/** offset into time scale of this segment. */
	final long timeOffset;
	/** Time scale for this segment. */
	final long timescale;
	/** Initialisation segment for this object. */
	final VirtuosoInitialization initialization;

    public SegmentUrl getSegmentUrlElement(int i){
        return null;
    }

	protected VirtuosoSegment(String name, String containers, String content, List<ElementTree> nonXmlElements, long timescale, long timeOffset, VirtuosoInitialization init) {
		super(name, containers, content, nonXmlElements);
		this.timescale=timescale;
		this.timeOffset=timeOffset;
		this.initialization = init;
		
	}
	
	@Override
    protected String internalXmlString(int indentLevel) {
	    StringBuffer sb = new StringBuffer();
    	if (initialization!=null)
    		sb.append(initialization.toXmlString(indentLevel));
        return sb.toString();
    }	
	
	/** Set the representation id for the returned segment. 
	 * @param representationId representation id
	 * @return this segment
	 */
	public VirtuosoSegment withRepresentationId(String representationId){
		this.representationId=representationId;
		return this;
	}
	
	/** Set the bandwidth for the returned segment. 
	 * @param bandwidth bandwidth for this segment
	 * @return this segment
	 */
	public VirtuosoSegment withBandwidth(int bandwidth){
		this.bandwidth=bandwidth;
		return this;
	}
	
	/** @return true if this is a segment template representation */
	public boolean isTemplate() { return false; }
	
	/** @return true if this is a segment list representation */
	public boolean isList() { return false; }
	
	/** @return true if this is a single segment representation */
	public boolean isSingle() { return false; }
	
	/** @return the base url specific to this segment */
	public String baseUrl() { return null; }
	
	/** @return get the segment url for the given segment number, representation and bandwidth. */
	public String getSegmentUrl(String representationId, int bandwidth, int segmentNum) {
		return withRepresentationId(representationId).withBandwidth(bandwidth).getSegmentUrl(segmentNum);
	}
	
	/** @return the number of segments contained within this segment representation.
	 * @param periodDurationUs the period duration
	 * */
	public int getNumSegments(long periodDurationUs){ return 0;}
	
	/** @return the url for the given segment. 
	 * @param sequenceNumber the sequence number of the segment.*/
	public String getSegmentUrl(int sequenceNumber) { return null;} ;
	
	/** @return the final sequence number contained within this segment.
	 * @param periodDurationUs the period duration in microseconds. */
	public int getLastSequenceNumber(long periodDurationUs) { return 0; };
	
	/** @return the start sequence number.*/
	public int getStartSequenceNumber() { return 0; };

	public List<String> segmentUrls() {
		return segmentUrls(-1L);
	}
	
	/** @return a list of all segment urls. */
	public List<String> segmentUrls(long periodDurationUs) { return Collections.emptyList(); };

	/** @return the initialization object. */
	public VirtuosoInitialization initialization() {
		return initialization;
	}

	/** @return the initialization segment url or null if none exists. */
	public String initializationUrl() {
		return initialization == null ? null : 
			((TextUtils.isEmpty(initialization.sourceUrl())) ? null : initialization.url());
	}


}
