/*
 * Parses the root MPD element into a tree of periods and keeps unknown children and text so the
 * manifest can be written back as XML. Parsing reads the first BaseURL, then parses each Period
 * with the running base URL and the previous period's end as its default start. Serialisation
 * prepends an XML declaration and emits the periods as children. convert prunes each audio and
 * video adaptation set to one representation by changing the lists in place, and returns the same
 * object.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.ParserUtil;
import com.briridor.virtuososdk.internal.interfaces.mpd.IMpdManifest;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DASH MPEG FILE format XML parsing and handling.
 */
public class VirtuosoMediaPresentationDescription extends ElementTree  implements IMpdManifest {

	/** Dash manifest tag. */
	public static final String MPD_TAG = "MPD";
	
	/**
	 * Result of the first BaseURL element, given the URL passed to parse as its starting value, or
	 * that URL when no BaseURL appears.
	 */
	public final String baseUrl;
	public final List<VirtuosoPeriod> periods;
	/**
	 * Parsed from mediaPresentationDuration, -1 when absent.
	 */
	public final long presentationDuration;
	public final String originalUrl;
	
	VirtuosoMediaPresentationDescription(String attributes, String content, long presentationDuration, String baseUrl, String originalUrl, 
			List<ElementTree> nonXmlElements, List<VirtuosoPeriod> periods) {
		super(MPD_TAG, attributes, content, nonXmlElements);
		this.baseUrl=baseUrl;
		this.periods=periods;
		this.originalUrl=originalUrl;
		this.presentationDuration=presentationDuration;
	}
	
	/**
	 * Writes the serialised manifest to the debug log line by line, splitting it with a
	 * BufferedReader.
	 */
	public void debugPrint() {
		CnCLogger.Log.d("MPD CONTENT");

		String s = this.toXmlString();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new StringReader(s));
			String line = null;
			while ((line = reader.readLine()) != null) {
				CnCLogger.Log.d(line);
			}
		} catch (IOException e) {
			CnCLogger.Log.e("Problem with debugPrint()", e);
		} finally {
			try {
				// Any exception here, including one from the reader still being null, is caught
				// and ignored.
				reader.close();
			} catch (Exception e) {

			}
		}

	}
	
	@Override
	public String toXmlString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	    sb.append("\r\n");	    
	    sb.append(super.toXmlString());
	    return sb.toString();
	}
	
	@Override
    protected String internalXmlString(int indentLevel) {
	    StringBuffer sb = new StringBuffer();
        for (VirtuosoPeriod period : periods) {
            sb.append(period.toXmlString(indentLevel));
        }
        return sb.toString();
    }	
	
	/**
	 * A null or empty filter accepts every codec; otherwise a match is a substring test, so a
	 * filter entry mp4a accepts mp4a.40.2.
	 */
	private boolean matchesAnyCodec(String[] codecs, String codec){
	    if(codecs == null || codecs.length == 0)
	        return true;
	    
	    if(codecs != null && codecs.length > 0){
	        for(String tcodec : codecs){
	            if(codec.contains(tcodec))
	                return true;
	        }
	    }
	    return false;
	}
	
	
	/** Reduce the manifest so that each audio and video adaptation set keeps a single representation:
	 * the one whose bandwidth equals the requested bit rate, else the highest one below it, else the lowest.
	 * Adaptation sets left without a representation are removed.
	 * @param vmaxBandwidth the preferred video bit rate
	 * @param amaxBandwidth the preferred audio bit rate
	 * @param alist an optional parameter that specifies the audio codecs to allow - audio representations that 
	 * do not match a codec in this list are skipped.
	 * @return this manifest
	 * @throws ParserException if a period is left without an audio adaptation set.
	 */
    public final VirtuosoMediaPresentationDescription convert(int vmaxBandwidth, int amaxBandwidth, String[] alist) throws ParserException {
        // Periods are pruned in order, and the method throws at the first period left without an
        // audio set, with earlier periods already changed.
        for (VirtuosoPeriod period : periods) {
        	
        	boolean hasAudio = false;
        	List<VirtuosoAdaptationSet> p = new ArrayList<VirtuosoAdaptationSet>();
        	
            for (VirtuosoAdaptationSet adaptation : period.adaptationSets){
            	
                // type 3 is audio, type 2 is video
                if (adaptation.type == 3 || adaptation.type == 2){
                    
                    VirtuosoRepresentation lowest = null;
                    VirtuosoRepresentation highest = null;
                    VirtuosoRepresentation prefered = null;
                    
                    // Scans representations in order. An exact bandwidth match ends the scan;
                    // otherwise the scan tracks the highest bandwidth strictly below the target
                    // and the lowest overall. Audio representations that fail the codec filter
                    // take no part.
                    for (VirtuosoRepresentation rep : adaptation.representations){
                       
                       if(adaptation.type == 3){
                           if(!matchesAnyCodec(alist, rep.codec)){
                               continue;
                           }
                       }
                       if((adaptation.type == 3 && amaxBandwidth == rep.bandwidth) || (adaptation.type == 2 && vmaxBandwidth == rep.bandwidth)){
                           prefered = rep;
                           break;
                       }
                       
                        if((highest == null || rep.bandwidth > highest.bandwidth) &&  rep.bandwidth < (adaptation.type == 3 ? amaxBandwidth : vmaxBandwidth)){    
                                highest = rep;
                        }
                        if(lowest == null || rep.bandwidth < lowest.bandwidth){
                            lowest = rep;
                        }
                    }
                    
                    //caller defined preference is not available - fall back to the highest below it, else the lowest. 
                    if(prefered == null) {
                    	// With bandwidths 500, 1000 and 2000 and a target of 1500, the choice is
                    	// 1000; with a target of 300 nothing is below it, so the lowest, 500, is
                    	// kept.
                    	prefered = lowest;
                        if(highest != null) {
                        	prefered = highest;
                        }
                    }
                    
                    // Removes every other representation from the set; if all audio
                    // representations failed the codec filter, nothing is kept.
                    adaptation.representations.retainAll(prefered != null ? Arrays.asList(prefered) : new ArrayList<VirtuosoRepresentation>());
                    // Only sets that still have a representation are kept, and only a kept audio
                    // set sets hasAudio.
                    if(adaptation.representations != null && adaptation.representations.size() > 0){
                        p.add(adaptation);
                        if(adaptation.type == 3){
                            hasAudio = true;
                        }
                    }

                }
                else {
                	p.add(adaptation);
                }
            }
            
            period.adaptationSets.retainAll(p);
            if(!hasAudio){
                throw new ParserException("No valid audio streams for period with base url: "+period.baseUrl);
            }
        }
        return this;
    }    

	/**
	 * Expects the parser to be on the MPD start tag and reads events until the matching end tag.
	 * Unknown child elements go into the tree kept for serialisation, and the last text event
	 * becomes the content.
	 */
	public static VirtuosoMediaPresentationDescription parse(XmlPullParser xpp, String originalBaseUrl) throws XmlPullParserException, IOException {
		String attributes = parseAttributes(xpp);

		long duration = ParserUtil.parseDuration(xpp, "mediaPresentationDuration", -1L);
		
		String content = null;
		String baseUrl = originalBaseUrl;
		List<ElementTree> nonXml = new ArrayList<ElementTree>();
		List<VirtuosoPeriod> periods = new ArrayList<VirtuosoPeriod>();
		// Only the first BaseURL changes the base URL; later ones are not parsed.
		boolean baseUrlAlreadySet = false;
		// Index of the last period whose duration is unknown, or -1 when every period has one.
		int dynamicStart = -1;
		long nextPeriodStart = 0;
		do {
			xpp.next();
			if (ParserUtil.isStartTag(xpp, "BaseURL")) {
				if(!baseUrlAlreadySet) {
					baseUrl=parseBaseUrl(xpp,baseUrl,nonXml);
					baseUrlAlreadySet=true;
				}
			} else if (ParserUtil.isStartTag(xpp,"Period")) {
				VirtuosoPeriod period = VirtuosoPeriod.parse(xpp, baseUrl, nextPeriodStart);
				// The next period's default start is this start plus its duration, e.g. 0 + 60000
				// = 60000. It is -1 when the duration is missing.
				nextPeriodStart = period.duration == -1L ? -1L : period.start + period.duration;
				if(nextPeriodStart==-1L) {
					dynamicStart = periods.size();
				}
				periods.add(period);
			} else if (ParserUtil.isTextTag(xpp)) {
				content=xpp.getText();
			} else if(ParserUtil.isStartTag(xpp)) {
				nonXml.add(parseElementTree(xpp));
			}
		} while(!ParserUtil.isEndTag(xpp, MPD_TAG));
		
		if (periods.isEmpty()) {
			throw new ParserException("No periods found.");
		} else if (dynamicStart != -1) {
			if (periods.size() != 1) {
				throw new ParserException("Unable to determine start of period " + dynamicStart);
			} else {
				VirtuosoPeriod period = periods.get(0);
				period.duration = duration;
			}
		}
		
		return new VirtuosoMediaPresentationDescription(attributes, content, duration, baseUrl, originalBaseUrl, nonXml,periods);
	}
    
}
