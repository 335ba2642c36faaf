/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvitra.sqliteeditor;

public class RuntimeExecutor3 {
	
}
