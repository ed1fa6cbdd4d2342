/*
 * Holds the field names of a label value completion index document as one shared constant array.
 * The private constructor stops other classes from creating instances.
 */
package kd.hrmp.hrss.common.constants.datasync;

/**
 * 标签取值补全索引常量
 */
public class LabelSuggestConstants {

    /**
     * 补全索引文档的全部字段: 标签字段、标签值主键、标签值名称(completion)、标签值名称(text)
     */
    public static final String[] ALL_LBSGT_FIELD = {"label_key", "label_val_id", "label_val_name", "label_val_name_text"};

    private LabelSuggestConstants() {
    }
}
