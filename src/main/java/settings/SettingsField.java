package settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Поле настроек, которое AppSettings сохраняет, загружает и показывает для редактирования
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SettingsField {
    /**
     * name is the only element without a default, so every annotated field must supply it.
     */
    String name();

    String description() default "";

    /** Строковый ресурс описания, 0 - нет */
    int descrId() default 0;

    /** Опции в виде JSON текста */
    String options() default "";

    String type() default "";

    boolean hidden() default false;

    int order() default 0;

    Class<?> elementClass() default Object.class;
}
