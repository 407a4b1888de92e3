/*
 * Declares an empty open class, which can be subclassed but adds no members.
 */
package fileutil

open class FileBase
