package com.dravivo.configuration;

public interface ConfigurationRegistry {
}
