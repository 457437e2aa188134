/*
 * Parses every Java file under the source root in args[0], reads a JSON target from the file in
 * args[1], and uses it to rewrite code on disk. Each successfully parsed unit is paired with its
 * file path. Unless args[2] is "code", the file matching the target's code_file_path is searched
 * for methods whose printed signature and body equal the target's, and the body of each match is
 * replaced by the target field named by args[2]. Unless args[3] is "tests", the target field named
 * by args[3] is written to test_file_path under the root.
 */
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.utils.Pair;
import com.github.javaparser.utils.SourceRoot;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class Main {
    public static void main(String[] args) throws IOException {
        SourceRoot sourceRoot = new SourceRoot(Paths.get(args[0]));
        List<ParseResult<CompilationUnit>> parseResults = sourceRoot.tryToParse();

        List<Pair<Path, ParseResult<CompilationUnit>>> parsedFiles = new LinkedList<>();

        for (ParseResult<CompilationUnit> parseResult : parseResults) {
            parseResult.ifSuccessful(compilationUnit -> {
                // The lambda cannot reassign a local, so the holder carries the path out; the root
                // itself stays as the path when the unit has no storage.
                AtomicReference<Path> path = new AtomicReference<>(Path.of(args[0]));
                compilationUnit.getStorage().ifPresent(s -> path.set(s.getPath()));
                parsedFiles.add(new Pair<>(path.get(), parseResult));
            });
        }

        JsonObject target;
        Gson gson = new Gson();
        try (Reader reader = new FileReader(args[1])) {
            target = gson.fromJson(reader, JsonObject.class);
        }

        System.out.println(target);
        if (!args[2].equals("code")) {
            for (Pair<Path, ParseResult<CompilationUnit>> pathParseResultPair : parsedFiles) {
                // Matching compares the file path, made relative to the absolute root, with
                // code_file_path as strings, so the separators and case must be the same.
                if (Path.of(args[0]).toAbsolutePath().relativize(pathParseResultPair.a).toString().equals(target.get("code_file_path").getAsString())) {
                    pathParseResultPair.b.ifSuccessful(
                            p -> p.walk(ClassOrInterfaceDeclaration.class, c -> {
                                c.walk(MethodDeclaration.class, m -> {
                                    // Each part is compared as printed text, and arrays compare in
                                    // order, so parameters ["int a", "int b"] do not match ["int
                                    // b", "int a"].
                                    JsonObject signature = target.get("signature").getAsJsonObject();
                                    JsonPrimitive name = new JsonPrimitive(m.getName().toString());
                                    JsonPrimitive returns = new JsonPrimitive(m.getTypeAsString());
                                    JsonArray params = map(m.getParameters());
                                    JsonArray modifier = map(m.getModifiers());
                                    JsonArray annotations = map(m.getAnnotations());
                                    JsonArray generics = map(m.getTypeParameters());
                                    // A one-element array lets the lambda set the body text; it
                                    // stays null for a method without a body, such as an abstract
                                    // one.
                                    JsonPrimitive[] code = new JsonPrimitive[]{null};
                                    m.getBody().ifPresent(b -> code[0] = new JsonPrimitive(b.toString()));
                                    // A method with no body matches only when the target has no
                                    // "code" key, and a method with a body matches only when
                                    // "code" equals its printed body.
                                    if (signature.get("name").equals(name) &&
                                            signature.get("returns").equals(returns) &&
                                            signature.get("params").equals(params) &&
                                            signature.get("modifier").equals(modifier) &&
                                            signature.get("annotations").equals(annotations) &&
                                            signature.get("generics").equals(generics) &&
                                            ((code[0] == null && !target.has("code")) || (target.has("code") && target.get("code").equals(code[0])))) {

                                        JavaParser javaParser = new JavaParser();
                                        // If the new text does not parse as a block, the body
                                        // stays the same, but the whole unit is still printed and
                                        // written back below.
                                        javaParser.parseBlock(target.get(args[2]).getAsString()).getResult().ifPresent(m::setBody);

                                        System.out.println(p);
                                        // The whole compilation unit is printed back over the
                                        // original file, so formatting follows the parser's
                                        // printer rather than the source.
                                        try (FileWriter writer = new FileWriter(pathParseResultPair.a.toString())) {
                                            writer.write(p.toString());
                                        } catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                });
                            })
                    );
                }
            }
        } if (!args[3].equals("tests")) {
            // test_file_path is resolved against the root in args[0], and any existing file there
            // is overwritten.
            try (FileWriter writer = new FileWriter(Path.of(args[0]).resolve(Path.of(target.get("test_file_path").getAsString())).toString())) {
                writer.write(target.get(args[3]).getAsString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns each element into its toString form, keeping order, so AST nodes can be compared with
     * the JSON strings in the target.
     */
    private static JsonArray map(Collection<?> collection) {
        JsonArray array = new JsonArray();
        for (Object object : collection) {
            array.add(object.toString());
        }
        return array;
    }
}
