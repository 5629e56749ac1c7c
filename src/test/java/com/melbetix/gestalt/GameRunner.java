/*
 * Points Robolectric at the game package by loading build properties from game_config.properties
 * on the test classpath in place of the default ones.
 */
package com.melbetix.gestalt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs tests under the game package: its manifest and game_base.apk, as built by pom.xml. */
public class GameRunner extends RobolectricTestRunner {
    public GameRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = GameRunner.class.getResourceAsStream("/game_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // The override cannot declare IOException, so failures are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
