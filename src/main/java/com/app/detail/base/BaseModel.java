package com.app.detail.base;

/**
 * Base of the presenters.
 */
public class BaseModel {
}
