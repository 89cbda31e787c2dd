/*
 * Declares an empty marker trait that configuration types such as ProjectConfig extend.
 */
package com.dravivo.container.config

trait Config
