package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;

/**
 * Base of the tests that drive the plug-ins through the console, as a person does: each test starts
 * with an empty store, no open page, user 1 and org 1.
 */
public abstract class ConsoleTest {

    @BeforeEach
    void resetPlatform() {
        Store.clear();
        Host.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
    }

    /** Runs the commands and returns all that they showed. */
    protected static List<String> run(String... commands) {
        List<String> shown = new ArrayList<>();
        for (String command : commands) {
            shown.addAll(Console.execute(command));
        }
        return shown;
    }

    protected static void assertShown(List<String> shown, String line) {
        assertTrue(shown.contains(line), () -> "expected \"" + line + "\" in " + shown);
    }

    protected static Object value(String field) {
        return Host.top().getModel().getValue(field);
    }
}
