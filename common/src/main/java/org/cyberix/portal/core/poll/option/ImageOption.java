/*
 * An option shown as a gallery resource, referenced by its id; the inherited id tells it apart
 * within its question.
 */
package org.cyberix.portal.core.poll.option;

/**
 * Вариант ответа картинкой: a gallery resource.
 */
public class ImageOption extends Option {

    private final int resourceId;

    public ImageOption(int id, int resourceId) {
        super(id);
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return "ImageOption{id=" + getId() + ", resourceId=" + resourceId + '}';
    }
}
