package kd.macc.aca.formplugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.standin.Runner;

/** Runs runner commands on the example's seed data and returns what they printed. */
public class Scripts {
    public static List<String> run(String... lines) {
        List<String> script = new ArrayList<>();
        // Every run starts from seed.json, so tests do not see each other's changes.
        script.add("seed seed.json");
        script.addAll(Arrays.asList(lines));
        return more(script.toArray(new String[0]));
    }

    /** Runs runner commands on the data the store holds now. */
    public static List<String> more(String... lines) {
        try {
            // Paths are resolved under "example"; IOException is rethrown unchecked so tests need
            // no throws clause.
            return new Runner(Path.of("example")).run(Arrays.asList(lines));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
