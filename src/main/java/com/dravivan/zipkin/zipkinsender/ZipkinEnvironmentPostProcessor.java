/*
 * Supplies fallback settings for RabbitMQ, the Zipkin sender and Sleuth sampling before the Spring
 * context is built. It merges them into a property source named defaultProperties: missing keys
 * are added to an existing one, or else a new one is appended at the lowest precedence.
 */
package com.dravivan.zipkin.zipkinsender;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

public class ZipkinEnvironmentPostProcessor implements EnvironmentPostProcessor {

    /**
     * Spring Boot uses this same name for properties passed to
     * SpringApplication.setDefaultProperties, so both end up in one source.
     */
    private static final String PROPERTY_SOURCE_NAME = "defaultProperties";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        Map<String, Object> defaultProperties = new HashMap<String, Object>();
        // 以下为设置的默认属性
        defaultProperties.put("spring.rabbitmq.host", "203.0.113.10");
        defaultProperties.put("spring.rabbitmq.port", 5672);
        defaultProperties.put("spring.rabbitmq.username", "demouser");
        defaultProperties.put("spring.rabbitmq.password", "<password>");
        defaultProperties.put("spring.rabbitmq.virtualHost", "demouser");
        defaultProperties.put("spring.zipkin.sender.type", "rabbit");
        defaultProperties.put("spring.zipkin.rabbitmq.queue", "zipkin");
        // A probability of 1 samples every trace.
        defaultProperties.put("spring.sleuth.sampler.probability", 1);

        // 将上述属性放入spring上下文环境之中
        MapPropertySource target = new MapPropertySource(PROPERTY_SOURCE_NAME, defaultProperties);
        // 提取配置类的属性
        MutablePropertySources propertySources = environment.getPropertySources();

        // 已存在默认属性源时，只补充其中缺少的属性
        if (propertySources.contains(PROPERTY_SOURCE_NAME)) {
            try {
                target = (MapPropertySource) propertySources.get(PROPERTY_SOURCE_NAME);
                for (String key : defaultProperties.keySet()) {
                    // Keys already present keep their existing value; only absent keys are filled
                    // in.
                    if (!target.containsProperty(key)) {
                        target.getSource().put(key, defaultProperties.get(key));
                    }
                }
            } catch (Exception e) {}
        }
        // When the name already existed, its source was updated in place, so nothing is added
        // again.
        if (!propertySources.contains(PROPERTY_SOURCE_NAME)) {
            environment.getPropertySources().addLast(target);
        }
    }

}
