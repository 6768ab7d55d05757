/*
 * Starts a minimal Spring application and checks its final environment: fallback rabbit, Zipkin
 * and sampler settings must appear in the last property source, defaultProperties, and yield to
 * command-line or application-set values. Each test builds and closes its own context through
 * start.
 */
package com.dravivan.zipkin.zipkinsender;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

class ZipkinEnvironmentPostProcessorTest {

    @Test
    void suppliesFallbackSettingsAsTheLastSource() {
        ConfigurableEnvironment environment = start(Collections.emptyMap());
        assertThat(environment.getProperty("spring.rabbitmq.host")).isEqualTo("203.0.113.10");
        assertThat(environment.getProperty("spring.zipkin.sender.type")).isEqualTo("rabbit");
        assertThat(environment.getProperty("spring.sleuth.sampler.probability")).isEqualTo("1");
        // Keeping the second of each pair leaves the last, lowest-precedence source.
        assertThat(environment.getPropertySources().stream().reduce((first, second) -> second).get().getName())
                .isEqualTo("defaultProperties");
    }

    @Test
    void valueSetElsewhereWins() {
        // Command-line arguments outrank defaultProperties, so only the host changes while the
        // queue still comes from the fallbacks.
        ConfigurableEnvironment environment = start(Collections.emptyMap(), "--spring.rabbitmq.host=localhost");
        assertThat(environment.getProperty("spring.rabbitmq.host")).isEqualTo("localhost");
        assertThat(environment.getProperty("spring.zipkin.rabbitmq.queue")).isEqualTo("zipkin");
    }

    @Test
    void applicationDefaultPropertiesKeepTheirKeysAndGetTheMissingOnes() {
        // The port is an Integer, so getProperty reads it back as "5673".
        ConfigurableEnvironment environment = start(Collections.singletonMap("spring.rabbitmq.port", 5673));
        assertThat(environment.getProperty("spring.rabbitmq.port")).isEqualTo("5673");
        assertThat(environment.getProperty("spring.rabbitmq.username")).isEqualTo("demouser");
        // A single source of that name shows the fallbacks joined the application's map rather
        // than being added beside it.
        assertThat(environment.getPropertySources().stream().filter(source -> source.getName().equals("defaultProperties")))
                .hasSize(1);
    }

    /**
     * The tests read the returned environment after try-with-resources has closed the context.
     */
    private static ConfigurableEnvironment start(Map<String, Object> defaultProperties, String... args) {
        SpringApplication application = new SpringApplication(Application.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        application.setDefaultProperties(defaultProperties);
        try (ConfigurableApplicationContext context = application.run(args)) {
            return context.getEnvironment();
        }
    }

    @Configuration
    static class Application {
    }

}
