package com.fendaza.until;

/**
 * Element type of ComentsActivity's unused itemEntities list; it has no members.
 */
public class ItemEntity {
}
