/*
 * Declares RepairController with no fields, methods or constructors of its own.
 */
package com.lorlatec.PDF.Lock.Controller.test;

public class RepairController {
}
