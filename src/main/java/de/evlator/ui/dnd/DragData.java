package de.evlator.ui.dnd;

/**
 * Interface of {@link DragEvent} data object
 * @see DragEvent#data
 */
public interface DragData {

    /**
     * Is have specified type of object?
     * @param mime Mime type
     * @return True, otherwise - false
     */
    public boolean hasType(int mime);

    /**
     * Get object associated with specified mime type
     * @param mime Mime type
     * @return Object
     */
    public <T> T getData(int mime);
}
