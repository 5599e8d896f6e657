package com.evsaro.crawler.bean;

import java.io.Serializable;
import java.util.List;

/**
 * An extracted text and the text transforms ("ascii", "unicode", "urlEncoder", "urlDecoder", "html") to apply to it.
 */
public class TextItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private boolean transform;
    private List<String> transforms;

    /**
     * The list is kept as passed, without a copy, so later changes to it show up here.
     */
    public TextItem(String text, boolean transform, List<String> transforms) {
        this.text = text;
        this.transform = transform;
        this.transforms = transforms;
    }

    public String getText() {
        return text;
    }

    /**
     * Only the text can change after construction; the flag and the transform list are fixed.
     */
    public void setText(String text) {
        this.text = text;
    }

    public boolean isTransform() {
        return transform;
    }

    public List<String> getTransforms() {
        return transforms;
    }
}
