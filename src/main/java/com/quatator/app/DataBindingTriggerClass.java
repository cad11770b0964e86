package com.quatator.app;

/**
 * Empty class that triggers Data Binding code generation.
 */
public class DataBindingTriggerClass {
}
