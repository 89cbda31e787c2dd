/*
 * Empty package object for the util package; it defines no members.
 */
package com.dravivo.container

package object util {}
