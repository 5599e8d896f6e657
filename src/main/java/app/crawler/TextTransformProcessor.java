/*
 * Applies an item's listed text transforms in order and always hands the item to the callback
 * exactly once.
 */
package app.crawler;

import com.evsaro.crawler.bean.TextItem;

import java.util.List;
import java.util.Map;

/**
 * 处理编码转换
 */
public final class TextTransformProcessor extends BaseProcessor implements Processor {
	public final void processItem(TextItem item, List<TextItem> items,
            List<List<TextItem>> rItems, Map<String, String> params,
            ProcessCallback<TextItem> pCallback) {
		// Items not flagged for transform, with empty or null text, or with no transform list pass
		// through unchanged.
		if (item.isTransform()){
			if (item.getText() == null || "".equals(item.getText())
					|| item.getTransforms() == null){
				pCallback.next(item, items, rItems, params);
				return;
			}
			String text = item.getText();
			// Each transform works on the previous one's output, and unknown names are skipped.
			// For ["urlDecoder", "html"], percent escapes are decoded first and HTML entities
			// after.
			for (String transform : item.getTransforms()){
				if ("ascii".equals(transform))text = EncodingUtil.unescapeNumericEntities(text);
				else if ("unicode".equals(transform))text = EncodingUtil.unescapeUnicode(text);
				else if ("urlEncoder".equals(transform))text = EncodingUtil.urlEncode(text);
				else if ("urlDecoder".equals(transform))text = EncodingUtil.urlDecode(text);
				else if ("html".equals(transform))text = EncodingUtil.unescapeHtml(text);
			}
			item.setText(text);
		}
		pCallback.next(item, items, rItems, params);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void process(Object item, List items, List rItems, Map params, ProcessCallback pCallback) {
		// Raw-typed entry point that casts to TextItem, so any other item type throws
		// ClassCastException.
		processItem((TextItem) item, items, rItems, params, pCallback);
	}
}
