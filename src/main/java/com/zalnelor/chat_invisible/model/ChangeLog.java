/*
 * Declares an empty class with no fields or methods.
 */
package com.zalnelor.chat_invisible.model;

public class ChangeLog {
}
