package samples.field;

import com.bellelor.simpleaop.api.annotations.ClassScope;
import com.bellelor.simpleaop.api.annotations.Field;
import com.bellelor.simpleaop.api.annotations.SimpleAop;

@SimpleAop
public class FieldHook {
    @Field(className = "samples.field.Box")
    private String tag = "tagged";

    @Field(className = "samples.field.Box")
    private int counter;

    @Field(className = "samples.field.Base", scope = ClassScope.DIRECT)
    private int level = 7;
}
