/*
 * Checks that `toObjectClass` maps a primitive `KClass` to its boxed Java class and any other
 * `KClass` to its own Java class.
 */
import static org.junit.Assert.assertEquals;

import app.jvmutil.ClassMappingKt;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.Test;

public class ClassMappingTest {
    @Test
    public void primitiveClassesGiveTheirBoxedClassOthersThemselves() {
        assertEquals(Integer.class, ClassMappingKt.toObjectClass(JvmClassMappingKt.getKotlinClass(int.class)));
        assertEquals(Character.class, ClassMappingKt.toObjectClass(JvmClassMappingKt.getKotlinClass(char.class)));
        // `String` has no primitive form, so it comes back as itself.
        assertEquals(String.class, ClassMappingKt.toObjectClass(JvmClassMappingKt.getKotlinClass(String.class)));
    }
}
