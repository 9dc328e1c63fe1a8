package com.mitabex.ebookengine.eventbus;

/**
 * Call Bus mechanism to update apps screen from application behalf
 */
public class UpdateAppsEvent {

}
