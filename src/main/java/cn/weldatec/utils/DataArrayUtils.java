/*
 * Merges a freshly downloaded batch of items into an existing list, dropping items whose string
 * key is already present. addData is the entry point: it may first clear the target list based on
 * the server's total count, then hands off to addUnrepeatedObjects. That method either copies into
 * an empty list or builds a key map of the current items and adds only unseen keys at the head or
 * tail, stopping at an optional size cap. KeyExtractor supplies the key, and
 * getDefaultKeyExtractor keys JFBData by its id.
 */
package cn.weldatec.utils;

import android.text.TextUtils;

import cn.weldatec.models.JFBData;

import java.util.ArrayList;
import java.util.HashMap;

public class DataArrayUtils {

	public static enum AppendPosition {
		HEAD, TAIL
	}

	private static KeyExtractor<JFBData> defaultKeyExtractor;

	/**
	 * Lazily created on first call and then reused, so every caller shares one extractor instance.
	 */
	public static KeyExtractor<JFBData> getDefaultKeyExtractor() {
		if (defaultKeyExtractor == null) {
			defaultKeyExtractor = new KeyExtractor<JFBData>() {

				@Override
				public String getKeyForData(JFBData data) {
					return data.id;
				}
			};
		}
		return defaultKeyExtractor;
	}

	public static <T> void addData(ArrayList<? extends T> downloaded, ArrayList<T> array, int serverTotalCount, AppendPosition pos,
			KeyExtractor<T> keyGetter, int maxCount) {
		if (downloaded == null) {
			return;
		}
		// When the server reports more items than this batch holds, the list is emptied first, so
		// the batch replaces it instead of merging: a total of 50 with 20 downloaded clears it,
		// while a total of 20 or 0 keeps it.
		if ((serverTotalCount > 0) && (serverTotalCount > downloaded.size())) {
			array.clear();
		}
		addUnrepeatedObjects(downloaded, array, pos, keyGetter, maxCount);
	}

	private static <T> void addUnrepeatedObjects(ArrayList<? extends T> downloaded, ArrayList<T> array, AppendPosition pos, KeyExtractor<T> keyGetter,
			int maxCount) {
		if (array == null || downloaded == null || keyGetter == null) {
			return;
		}

		// A maxCount of 0 means no cap on the resulting list size.
		boolean isLimited = maxCount != 0;
		if (array.isEmpty()) {
			if (!isLimited) {
				array.addAll(downloaded);
			} else {
				int size = Math.min(maxCount, downloaded.size());
				for (int i = 0; i < size; i++) {
					array.add(downloaded.get(i));
				}
			}
		} else if (!isLimited || maxCount > array.size()) {
			HashMap<String, T> map = new HashMap<String, T>();

			for (T data : array) {
				String key = keyGetter.getKeyForData(data);
				if (!TextUtils.isEmpty(key)) {
					map.put(key, data);
				}
			}
			// With a cap this is the room left: maxCount 10 and 7 existing items allow 3 new ones;
			// without a cap it can only reach zero after every downloaded item has been added.
			int countLeft = isLimited ? (maxCount - array.size()) : downloaded.size();
			
			int off = 0;
			for (T data : downloaded) {
				String key = keyGetter.getKeyForData(data);
				// Null keys are skipped; an empty key is never indexed from the existing list, but
				// once added here it blocks later items with the same empty key.
				if (key == null) {
					continue;
				}
				T existing = map.get(key);
				if (existing == null) {
					if (pos == AppendPosition.TAIL) {
						array.add(data);
					} else {
						// off advances with each insert, so a HEAD batch keeps its own order in
						// front: existing [c] plus new [a, b] gives [a, b, c].
						array.add(off++, data);
					}
					map.put(key, data);
					countLeft--;
				}
				if (countLeft <= 0) {
					break;
				}
			}
			map.clear();
		}
	}

	public interface KeyExtractor<T> {
		public String getKeyForData(T data);
	}
}
