package com.dravivo.configuration

import com.dravivo.configuration.ConfigTypes.ConfigType

/**
 * A setting as the registry reads it: its key in the settings file, its type and the values of
 * the type props it declares.
 */
final case class ConfigParam(name: String, configType: ConfigType, configTypePropsValues: Map[String, Any])
