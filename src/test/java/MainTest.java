/*
 * Tests Main end to end: each test writes Calc.java and a target.json into a temporary directory,
 * runs Main.main with the directory, the JSON path and two key names, then checks the rewritten
 * source and any test file. The cases cover replacing one overload's body, writing only the test
 * file, leaving the source unchanged on a mismatch or an unparsable body, and bodiless methods.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MainTest {
    private static final String CALC = "public class Calc {\n"
            + "    public int add(int a, int b) {\n        return 0;\n    }\n\n"
            + "    public int add(int a) {\n        return a;\n    }\n}\n";
    private static final String ABSTRACT = "abstract class Calc {\n    abstract int add(int a, int b);\n}\n";
    /**
     * Matches only the two-int overload; the trailing space in "public " lets the abstract test
     * swap the modifier with a plain replace.
     */
    private static final String SIGNATURE = "{\"name\": \"add\", \"returns\": \"int\", \"params\": [\"int a\", \"int b\"],"
            + " \"modifier\": [\"public \"], \"annotations\": [], \"generics\": []}";
    /**
     * The leading comma lets a test drop the code entry entirely by passing an empty string
     * instead.
     */
    private static final String OLD_CODE = ", \"code\": \"{\\n    return 0;\\n}\"";

    @TempDir
    Path root;

    /**
     * bodyKey and testsKey name which JSON entries Main reads; passing "tests", which the JSON
     * lacks, results in no test file being written.
     */
    private String run(String source, String signature, String code, String bodyKey, String testsKey) throws IOException {
        Files.writeString(root.resolve("Calc.java"), source);
        Path target = root.resolve("target.json");
        Files.writeString(target, "{\"code_file_path\": \"Calc.java\", \"test_file_path\": \"CalcTest.java\", \"signature\": "
                + signature + code + ", \"new_code\": \"{ return a + b; }\", \"bad_code\": \"return a + b;\","
                + " \"new_tests\": \"class CalcTest {}\"}");
        Main.main(new String[]{root.toString(), target.toString(), bodyKey, testsKey});
        return Files.readString(root.resolve("Calc.java"));
    }

    @Test
    public void replacesTheBodyOfTheChosenOverload() throws IOException {
        String result = run(CALC, SIGNATURE, OLD_CODE, "new_code", "tests");
        assertTrue(result.contains("public int add(int a, int b) {\n        return a + b;\n    }"));
        assertTrue(result.contains("public int add(int a) {\n        return a;\n    }"));
        assertFalse(Files.exists(root.resolve("CalcTest.java")));
    }

    @Test
    public void writesOnlyTheTestFileWhenBodyKeyIsCode() throws IOException {
        assertEquals(CALC, run(CALC, SIGNATURE, OLD_CODE, "code", "new_tests"));
        assertEquals("class CalcTest {}", Files.readString(root.resolve("CalcTest.java")));
    }

    @Test
    public void leavesTheFileUnchangedWhenSignatureOrOldBodyDiffers() throws IOException {
        // Only the return type changes, from int to long.
        assertEquals(CALC, run(CALC, SIGNATURE.replace("\"int\"", "\"long\""), OLD_CODE, "new_code", "tests"));
        // A stored old body of "{}" differs from the real "return 0" body.
        assertEquals(CALC, run(CALC, SIGNATURE, ", \"code\": \"{}\"", "new_code", "tests"));
        assertEquals(CALC, run(CALC, SIGNATURE, "", "new_code", "tests"));
    }

    @Test
    public void keepsTheOldBodyWhenTheNewOneDoesNotParse() throws IOException {
        String result = run(CALC, SIGNATURE, OLD_CODE, "bad_code", "tests");
        assertTrue(result.contains("public int add(int a, int b) {\n        return 0;\n    }"));
    }

    @Test
    public void matchesABodilessMethodOnlyWithoutCode() throws IOException {
        String signature = SIGNATURE.replace("public ", "abstract ");
        assertEquals(ABSTRACT, run(ABSTRACT, signature, ", \"code\": \"{}\"", "new_code", "tests"));
        // With no code entry, the abstract method gains the new body.
        assertTrue(run(ABSTRACT, signature, "", "new_code", "tests").contains("abstract int add(int a, int b) {\n        return a + b;\n    }"));
    }
}
