/*
 * Presents an asset query result through the client's own list of columns. Each client column
 * position is translated to the underlying cursor's column, and a few columns are replaced by
 * computed values. The constructor builds the translation table once from the underlying column
 * names. For the columns it computes with, it also records where each one lives for the client and
 * where it lives underneath. The getters then use those mappers: the playlist column becomes a
 * generated playlist URL, activePercentOfDownloads becomes a completion fraction, and expected
 * size may be estimated from fragment counts. fillWindow copies rows through the same getters, so
 * the values sent across processes match the values read directly. Any read that uses the current
 * row's content type needs the cursor on a row.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.annotation.SuppressLint;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Wraps an asset cursor, mapping the client's projection onto the underlying columns
 * and generating the dynamic values such as the playlist URL and the fraction complete.
 */
@SuppressLint("DefaultLocale")
public class AssetCursorWrapper extends CursorWrapper implements CrossProcessCursor {

	/**
	 * Static method to generate the full parameter query for the provider proxy.
	 * 
	 * @return the names of all client columns
	 */
	public final static String[] CLIENT_FULL_PROJECTION() {
		// A new array is built on every call, so a caller may change the result without affecting
		// later calls.
		return new String[]{
				"_id",
				"contentType",
				"uuid",
				"assetUrl",
				"assetId",
				"contentLength",
				"mimeType",
				"creationTime",
				"modifyTime",
				"completeTime",
				"httpStatusCode",
				"hlsFragmentCount",
				"hlsFragmentCompletedCount",
				"bitrate",
				"targetDuration",
				"filePath",
				"playlist",
				"errorType",
				"errorCount",
				"autoCreated",
				"subscribed",
				"feedUuid",
				"hlsdownloadEncryptionKeys",
				"queuePosition",
				"eap",
				"ead",
				"description",
				"startWindow",
				"endWindow",
				"firstPlayTime",
				"customHeaders",
				"currentSize",
				"expectedSize",
				"subContentType",
				"unsupportedProtection",
				"protected",
				"hasAllLicenses",
				"protectionUuid",
				"durationSeconds",
				"downloadPermissionResponse",
				"activePercentOfDownloads",
				"assetDownloadLimit"
		};
	}
	
	/**
	 * Pairs a column's position in the client projection (mapped) with its position in the
	 * underlying cursor (actual). A value of -1 means the column is absent on that side.
	 */
	protected final class ColumnMapper {
		private int actualIndex;
		private int mappedIndex;
		
		public ColumnMapper(int mappedIndex, int actualIndex) {
			this.actualIndex = actualIndex;
			this.mappedIndex = mappedIndex;
		}
		
		public int getActual() {
			return actualIndex;
		}
		
		public int getMapped() {
			return mappedIndex;
		}
	}
	
	protected final String authority;

	/**
	 * Keyed by underlying column name and holding the raw indexOf result, so a column the client
	 * did not request maps to -1 here. It does not use the -2 fallback.
	 */
	protected final Map<String,ColumnMapper> columnMappers;
	/**
	 * Row i holds the underlying index for client column i. A client column that the underlying
	 * cursor lacks keeps the array default of 0.
	 */
	protected final int[][] clientColumnIndexes;
	protected final String[] clientColumns;
	
	/**
	 * These start at (-1,-1) and are filled only when the underlying cursor has the matching
	 * column. Comparing them against a client index therefore never matches for absent columns.
	 */
	protected final ColumnMapper filePathMapper;
	protected final ColumnMapper eadMapper;
	protected final ColumnMapper eapMapper;
	protected final ColumnMapper startWindowMapper;
	protected final ColumnMapper endWindowMapper;
	protected final ColumnMapper firstPlayTimeMapper;
	protected final ColumnMapper completeTimeMapper;
	protected final ColumnMapper contentTypeMapper;
	protected final ColumnMapper playlistMapper;
	protected final ColumnMapper uuidMapper;
	protected final ColumnMapper audioBitrateMapper;
	protected final ColumnMapper currentSizeMapper;
	protected final ColumnMapper expectedSizeMapper;
	protected final ColumnMapper hlsFragmentCompletedCountMapper;
	protected final ColumnMapper hlsFragmentCountMapper;
	protected final ColumnMapper errorTypeMapper;
	protected final ColumnMapper spareMapper;
	protected final ColumnMapper subContentTypeMapper;
	protected final ColumnMapper activePercentMapper;
	protected final ColumnMapper contentLengthMapper;
	protected final ColumnMapper assetUrlMapper;
	protected final ColumnMapper assetDownloadLimitMapper;
	
	public AssetCursorWrapper(Cursor cursor, String authority, String[] clientColumns) {
		super(cursor);
		this.authority = authority;
		columnMappers = new HashMap<String,ColumnMapper>();
		// Sized by the client projection, so getColumnCount reports the client's columns and not
		// the underlying ones.
		clientColumnIndexes = new int[clientColumns.length][1];
	
		this.clientColumns = clientColumns;
		
		filePathMapper = new ColumnMapper(-1,-1);
		eadMapper = new ColumnMapper(-1,-1);
		eapMapper = new ColumnMapper(-1,-1);
		startWindowMapper = new ColumnMapper(-1,-1);
		endWindowMapper = new ColumnMapper(-1,-1);
		firstPlayTimeMapper = new ColumnMapper(-1,-1);
		completeTimeMapper = new ColumnMapper(-1,-1);
		contentTypeMapper = new ColumnMapper(-1,-1);
		playlistMapper = new ColumnMapper(-1,-1);
		assetUrlMapper = new ColumnMapper(-1,-1);
		uuidMapper = new ColumnMapper(-1,-1);
		audioBitrateMapper =  new ColumnMapper(-1,-1);
		currentSizeMapper = new ColumnMapper(-1,-1);
		expectedSizeMapper = new ColumnMapper(-1,-1);
		hlsFragmentCompletedCountMapper = new ColumnMapper(-1,-1);
		hlsFragmentCountMapper = new ColumnMapper(-1,-1);
		errorTypeMapper = new ColumnMapper(-1,-1);
		spareMapper = new ColumnMapper(-1,-1);
		subContentTypeMapper = new ColumnMapper(-1,-1);
		activePercentMapper = new ColumnMapper(-1,-1);
		contentLengthMapper = new ColumnMapper(-1,-1);
		assetDownloadLimitMapper = new ColumnMapper(-1,-1);
		
		List<String> clientItems = Arrays.asList(clientColumns);
		
		int actual = 0;
		int mapped = 0;

		for(String s : cursor.getColumnNames()) {
			// indexOf gives the first match, so a client name listed twice maps only its first
			// position.
			mapped = clientItems.indexOf(s);
			actual = cursor.getColumnIndex(s);
			columnMappers.put(s, new ColumnMapper(mapped, actual));
			if (mapped >= 0) {
				// With client columns {"uuid","playlist"} and an underlying "playlist" at index 7,
				// this stores clientColumnIndexes[1][0] = 7.
				clientColumnIndexes[mapped][0] = actual;
			}
			
			if (s.equals("filePath")) {
				filePathMapper.actualIndex = actual;
				// When the client did not ask for the column, mappedIndex falls back to -2 less
				// the underlying index, which no client column has, for the wrapper's own reads.
				filePathMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("ead")) {
				eadMapper.actualIndex = actual;
				eadMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("eap")) {
				eapMapper.actualIndex = actual;
				eapMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("startWindow")) {
				startWindowMapper.actualIndex = actual;
				startWindowMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("endWindow")) {
				endWindowMapper.actualIndex = actual;
				endWindowMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("firstPlayTime")) {
				firstPlayTimeMapper.actualIndex = actual;
				firstPlayTimeMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("completeTime")) {
				completeTimeMapper.actualIndex = actual;
				completeTimeMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("contentType")) {
				contentTypeMapper.actualIndex = actual;
				contentTypeMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("playlist")) {
				playlistMapper.actualIndex = actual;
				playlistMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("assetUrl")) {
				assetUrlMapper.actualIndex = actual;
				assetUrlMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("uuid")) {
				uuidMapper.actualIndex = actual;
				uuidMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("audio_bitrate")) {
				audioBitrateMapper.actualIndex = actual;
				audioBitrateMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("currentSize")) {
				currentSizeMapper.actualIndex = actual;
				currentSizeMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("expectedSize")) {
				expectedSizeMapper.actualIndex = actual;
				expectedSizeMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("hlsFragmentCompletedCount")) {
				hlsFragmentCompletedCountMapper.actualIndex = actual;
				hlsFragmentCompletedCountMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("hlsFragmentCount")) {
				hlsFragmentCountMapper.actualIndex = actual;
				hlsFragmentCountMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("errorType")) {
				errorTypeMapper.actualIndex = actual;
				errorTypeMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("subContentType")) {
				subContentTypeMapper.actualIndex = actual;
				subContentTypeMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("activePercentOfDownloads")) {
				activePercentMapper.actualIndex = actual;
				activePercentMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("contentLength")) {
				contentLengthMapper.actualIndex = actual;
				contentLengthMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
			else if (s.equals("assetDownloadLimit")) {
				assetDownloadLimitMapper.actualIndex = actual;
				assetDownloadLimitMapper.mappedIndex = mapped == -1 ? -2 - actual : mapped;
			}
		}
	}
	
	/**
	 * The fraction complete formatted as a string.
	 * 
	 * @return the fraction of completion, or zero when it is undefined
	 */
	String getFractionCompleteString()
	{
		CnCLogger.Log.d("Fraction complete requested as string");
		// Uses the row's content type to choose the calculation. The result is formatted with "%f"
		// in the default locale, so 0.25 becomes 0.250000.
		return String.format("%f",computeFraction(super.getInt(contentTypeMapper.actualIndex)));
	}
	
	/**
	 * Checks whether the file or playlist column can be served: the asset must be inside its
	 * availability window and, for the file path column, the file must exist.
	 * 
	 * @param mappedColumn the client column index
	 * @return true if the column is available
	 */
	protected boolean isFileAvailable(int mappedColumn) {
		// -1 marks a column the client did not request, and such a column is never available.
		if (mappedColumn == -1 || mappedColumn >= super.getColumnCount()) {
			return false;
		}

		// Only the file path and playlist columns carry the window and expiry rules. Every other
		// column is reported as available.
		if (mappedColumn == filePathMapper.mappedIndex ||
			mappedColumn == playlistMapper.mappedIndex) {
			long completed = super.getLong(completeTimeMapper.actualIndex);
			// PermissionManager combines the ead, eap, end window, completion time and first play
			// time into one expiry in seconds. It is compared with the current time in seconds.
			long effective = PermissionManager.effectiveExpiry(super.getLong(eadMapper.actualIndex), super.getLong(eapMapper.actualIndex), super.getLong(endWindowMapper.actualIndex), completed, super.getLong(firstPlayTimeMapper.actualIndex));
			long nowSec = System.currentTimeMillis()/1000;
			long multiPart = super.getLong(startWindowMapper.actualIndex);
			// The asset is served only when start window <= now < expiry. For example, with start
			// 1000, expiry 5000 and now 3000 it is in range; with now 5000 it is out.
			if (multiPart <= nowSec && effective > nowSec)
			{
				if (mappedColumn == filePathMapper.mappedIndex) {
					String filePath = super.getString(filePathMapper.actualIndex);
					// An empty stored path counts as available. Otherwise the file must exist on
					// disk.
					return TextUtils.isEmpty(filePath) ? true : (new File(filePath).exists());
				} else {
					return true;
				}
			} else {
				CnCLogger.Log.i("File outside of window e: %s, n: %s, s: %s", effective,nowSec,multiPart);
				return false;
			}
		}
		
		return true;
	}

	@Override
	public void fillWindow(int position, CursorWindow window) {
		// Positions outside 0..getCount() leave the window untouched.
		if (position < 0 || position > getCount()) {
            return;
        }
		
		// The reference is held for the whole fill and released in finally, even when the fill
		// throws.
		window.acquireReference();
        try {
            // The cursor moves to the row before the start, so the first moveToNext lands on
            // position.
            moveToPosition(position - 1);

            window.clear();
            window.setStartPosition(position);
            int columnNum = getColumnCount();
            window.setNumColumns(columnNum);

            // The loop stops when the rows run out or the window cannot allocate another row.
            while (moveToNext() && window.allocRow()) {
                for (int i = 0; i < columnNum; i++) {
                    String field = getString(i);
                    // The window receives the formatted fraction string for this column, not the
                    // stored raw value.
                    if (activePercentMapper.mappedIndex == i) {
                    	field = getFractionCompleteString();
                    }
                    if (field != null) {
                        // If a value does not fit, the partly written row is freed and its
                        // remaining columns are skipped.
                        if (!window.putString(field, getPosition(), i)) {
                            window.freeLastRow();
                            break;
                        }
                    } else {
                        if (!window.putNull(getPosition(), i)) {
                            window.freeLastRow();
                            break;
                        }
                    }
                }
            }
        } catch (IllegalStateException e){
            // simply ignore it
        } finally {
            window.releaseReference();
        }
	}

	/**
	 * Computes the fraction complete for the given content type.
	 * 
	 * @return the fraction of completion as a Float, or zero when it is undefined
	 */
	private <T> T computeFraction(int type)
	{
		// Zero is returned for any content type other than 1 and 4, and whenever no size is known.
		Float result = 0.0F;
		
		if (type == 1)
		{
			// Type 1 divides the current size by the expected size. For example, with expected
			// size 0, contentLength 2000 and current size 500, the expected size falls back to
			// 2000 and the result is 0.25.
			float expectedFileSize = super.getLong(expectedSizeMapper.actualIndex);
			// fall back to the content length when the expected size is unknown
			if (expectedFileSize <= 0)
			{
				expectedFileSize = super.getLong(contentLengthMapper.actualIndex);
			}
			if (expectedFileSize > 0)
			{
				float currentFileSize = super.getLong(currentSizeMapper.actualIndex);
				result = currentFileSize / expectedFileSize;
			}
		}
		else if (type == 4)
		{
			// Type 4 reads activePercentOfDownloads only when the underlying cursor has that
			// column.
			if (activePercentMapper.getActual() > -1)
			{
				// the stored long holds the raw bits of a double
				CommonUtil.AtomicDouble ad = new CommonUtil.AtomicDouble();
				// Passing the mapped index routes through getLong's activePercent branch, which
				// returns the stored long unchanged.
				ad.setRawLongBits(getLong(activePercentMapper.mappedIndex,type));
				result = ad.floatValue();
			}
		}
		
		return ((T)result);
	}
	
	@Override
	public CursorWindow getWindow() {
		// Returns no window, so rows reach a window only by being copied in fillWindow.
		return null;
	}

	@Override
	public boolean onMove(int oldPos, int newPos) {
		// Every move is accepted.
		return true;
	}
	
	@Override
	public byte[] getBlob(int columnIndex) {
		// The client index is translated before the read, as it is in every getter without a
		// special case.
		return super.getBlob(getActualColumnIndex(columnIndex));
	}

	@Override
	public double getDouble(int columnIndex) {

		// The current size goes through getLong, so the same rules apply whichever numeric getter
		// is called.
		if (columnIndex == currentSizeMapper.mappedIndex)
		{
			return getLong(columnIndex);
		}
		else if (columnIndex == activePercentMapper.mappedIndex)
		{
			// The completion fraction is computed on demand from the row's content type. It is not
			// read from storage.
			return this.<Float>computeFraction(super.getInt(contentTypeMapper.actualIndex));
		}
		else
		{
			return super.getDouble(getActualColumnIndex(columnIndex));
		}
	}

	@Override
	public float getFloat(int columnIndex) {

		if (columnIndex == currentSizeMapper.mappedIndex)
		{
			return getLong(columnIndex);
		}
		else if (columnIndex == activePercentMapper.mappedIndex)
		{
			return this.<Float>computeFraction(super.getInt(contentTypeMapper.actualIndex));
		}
		else
		{
			return super.getFloat(getActualColumnIndex(columnIndex));
		}
	}

	@Override
	public int getInt(int columnIndex) {
		// The long current size is narrowed to int, so values above Integer.MAX_VALUE wrap.
		if (columnIndex == currentSizeMapper.mappedIndex)
		{
			return (int)getLong(columnIndex);
		}
		else
		{
			return super.getInt(getActualColumnIndex(columnIndex));
		}
	}

	public long getLong(int columnIndex, int downloadTaskType)
	{
		// For content types 1 and 4 the stored current size is returned and logged. Other types
		// fall through to the plain read at the end.
		if (columnIndex == currentSizeMapper.mappedIndex)
		{
			if (downloadTaskType == 1)
			{
				long result = super.getLong(currentSizeMapper.actualIndex);
				CnCLogger.Log.i("Not downloading using current value: %s",result);
				return result;
			}
			else if (downloadTaskType == 4)
			{
				long result = super.getLong(currentSizeMapper.actualIndex);
				CnCLogger.Log.i("Returning current size based on database val from downloader: %s",result);
				return result;
			}
		}
		else if (columnIndex == expectedSizeMapper.mappedIndex)
		{
			// The expected size is estimated only for type 4. Other types return the stored value.
			if (downloadTaskType == 4)
			{
				// estimate the expected size from the current size and the fragment counts
				double ratio = getLong(currentSizeMapper.mappedIndex, downloadTaskType);
				double totalFragments = super.getLong(hlsFragmentCompletedCountMapper.actualIndex);
				long estTotalFragments = super.getLong(hlsFragmentCountMapper.actualIndex);
				// Estimate = (current size / completed fragments) * total fragments. For example,
				// 3,000,000 bytes over 30 of 100 fragments gives 10,000,000. With no completed
				// fragments the estimate is 0.
				long estimatedSize = totalFragments > 0 ? (long)((ratio / totalFragments) * estTotalFragments) : 0;
				CnCLogger.Log.i("Returning expected size based on database calculations: %s",estimatedSize);
				if (estimatedSize <= 0)
				{
					// fall back to the stored expected size when no estimate is available
					long available = super.getLong(getActualColumnIndex(columnIndex));
					// A non-positive estimate gives way to a positive stored expected size. If
					// neither is positive, the estimate is returned.
					if (available > 0)
					{
						return available;
					}
				}
				return estimatedSize;
			}
		}
		else if (columnIndex == activePercentMapper.mappedIndex)
		{
			// Returns the raw stored long, which is the double bit pattern decoded by
			// computeFraction.
			long result = super.getLong(activePercentMapper.actualIndex);
			CnCLogger.Log.d("Fraction Complete actual value: %s",result);
			return result;
		}
		
		// This is the path for any column without a special case, and for special columns whose
		// type has no rule.
		return super.getLong(getActualColumnIndex(columnIndex));
	}
	
	@Override
	public long getLong(int columnIndex) {
		// uses the content type of the current row
		return getLong(columnIndex, super.getInt(contentTypeMapper.actualIndex));
	}

	@Override
	public short getShort(int columnIndex) {
		if (columnIndex == currentSizeMapper.mappedIndex)
		{
			return (short)getLong(columnIndex);
		}
		else
		{
			return super.getShort(getActualColumnIndex(columnIndex));
		}
	}

	@Override
	public String getString(int columnIndex) {
		// The stored value is read first. For the playlist column, this stored value is then
		// passed into the URL generation.
		String result =  super.getString(getActualColumnIndex(columnIndex));

		// Only the playlist column is replaced by a URL built from the proxy, authority, asset
		// uuid and a type code.
		if (playlistMapper.mappedIndex == columnIndex) {
			CnCLogger.Log.d("Getting playlist for file: "+ result);

			int subContentType = super.getInt(subContentTypeMapper.actualIndex);
			long audioBitrate = super.getLong(audioBitrateMapper.actualIndex);
            String assetUUID =  super.getString(uuidMapper.actualIndex);

            CnCLogger.Log.d("Asset Id is: "+ assetUUID+ " and audio bitrate for file is: " +audioBitrate);
            // Sub-content type 4 picks code 6 when the audio bitrate is not positive and code 7
            // otherwise. Every other sub-content type is passed through as it is.
            if (subContentType == 4) {
                 if(audioBitrate<=0){
					 result = CommonUtil.createPlaylistFile(CommonUtil.getProxy(), result, authority, assetUUID, 6);
				 }
				 else{
					 result = CommonUtil.createPlaylistFile(CommonUtil.getProxy(), result, authority, assetUUID, 7);
				 }
			}
			else{
				result = CommonUtil.createPlaylistFile(CommonUtil.getProxy(), result, authority, assetUUID, subContentType);
			}

			CnCLogger.Log.d(this.getClass().getName(), "Generated dynamic manifest URL: "+ result);
		} 
		return result;
	}

	@Override
	public boolean isNull(int columnIndex) {
		return super.isNull(getActualColumnIndex(columnIndex));
	}

	protected int findMappedColumn(String name) {
		ColumnMapper m = columnMappers.get(name);
		// Names the underlying cursor lacks give -1, as do columns the client did not request.
		return m != null ? m.mappedIndex : -1;
	}
	
	protected int getActualColumnIndex(int columnIndex) {
		// There is no bounds check, so an index outside the client projection throws
		// ArrayIndexOutOfBoundsException.
		return clientColumnIndexes[columnIndex][0];
	}

	@Override
	public int getColumnCount() {
		return clientColumns.length;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Lookups go by underlying column name and return the client position. A client column
		// with no underlying column is not found.
		return findMappedColumn(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) {
	    final int index = getColumnIndex(columnName);
	    if (index == -1) {
	        throw new IllegalArgumentException("Invalid Column " + columnName);
	    }
	    
	    return index;
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Indexes outside the client projection give null rather than throwing.
		if (!(columnIndex < 0 || columnIndex >= clientColumns.length)) {
			return clientColumns[columnIndex];
		}
		
		return null;
	}

	@Override
	public String[] getColumnNames() {
		// Returns the client's own array, not a copy.
		return clientColumns;
	}
}
