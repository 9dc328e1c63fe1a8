/*
 * Abstract base for the action run when the user acts on an activation area. Each subclass is
 * tagged with one Type at construction and implements exec() using data it was given. The string
 * constants are parameter keys for the map handed to ActiveAreaActionFactory.create.
 */
package com.mitabex.ebookengine;

/**
 * 
 * Описывает базовое действие на действие пользователя над областью активации.
 * 
 */
public abstract class ActiveAreaAction {
    private Type m_type; // Тип Action.

    /**
     * Доступные типы Action.
     * 
     */
    public enum Type {
	NONE,
	IMAGE_PARAGRAPH,
	HYPERLINK,
	NOTE,
	EXTERNAL_HYPERLINK
    }
    
    /**
     * The type is stored as given, with no null check; subclasses read it back through getType().
     */
    public ActiveAreaAction(Type type) {
	m_type = type;
    }
    
    /**
     * Тип Action.
     */
    protected Type getType() { return m_type; }

    /**
     * Вызывает действие. Использует внесенные в реализацию данные.
     * 
     */
    public abstract void exec();

    public static final String PARAM_PAGE_WIDTH = "page_width";
    public static final String PARAM_PAGE_HEIGHT = "page_height";
    public static final String PARAM_HYPERLINK_PAGE = "hyperlink_page";
    public static final String PARAM_HYPERLINK_PARAGRAPH = "hyperlink_paragraph";
    public static final String PARAM_HYPERLINK_URL = "hyperlink_url";
    public static final String PARAM_PARAGRAPH_ID = "paragraph_id";
    public static final String PARAM_PARAGRAPH_TITLE = "paragraph_title";
    public static final String PARAM_PARAGRAPH_IS_THUMB = "paragraph_is_thumb";
    public static final String PARAM_PARAGRAPH_IMAGE = "paragraph_image";
    public static final String PARAM_NOTE_START = "start_page";
    public static final String PARAM_NOTE_END = "end_page";
    /**
     * These two keys repeat the strings of PARAM_PAGE_WIDTH and PARAM_PAGE_HEIGHT, so both names
     * address the same map entry.
     */
    public static final String PARAM_NOTE_WIDTH = "page_width";
    public static final String PARAM_NOTE_HEIGHT = "page_height";
}
