/*
 * Each annotated field names a target class. Its name, type and initial value go into that class,
 * or into Base's direct subclasses under DIRECT scope.
 */
package samples.field;

import com.bellelor.simpleaop.api.annotations.ClassScope;
import com.bellelor.simpleaop.api.annotations.Field;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import java.util.ArrayList;
import java.util.List;

@SimpleAop
public class FieldHook {
    @Field(className = "samples.field.Box")
    private String tag = "tagged";

    /**
     * Has no initializer, so the target sees the default 0.
     */
    @Field(className = "samples.field.Box")
    private int counter;

    @Field(className = "samples.field.Base", scope = ClassScope.DIRECT)
    private int level = 7;

    @Field(className = "samples.field.Car")
    private int wheels = 4;

    @Field(className = "samples.field.Base", scope = ClassScope.DIRECT)
    public List<String> tags = new ArrayList<>(List.of("new"));

    /**
     * A runtime expression, showing that the whole initializer is woven in, not just a constant.
     */
    @Field(className = "samples.field.Base", scope = ClassScope.DIRECT)
    private String mode = System.nanoTime() > 0 ? "on" : "off";
}
