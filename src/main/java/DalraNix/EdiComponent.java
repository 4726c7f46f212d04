package DalraNix;

import java.util.ArrayList;
import java.util.List;

/**
 * A component of an EDI element: a value, or for a composite, the components in order. The
 * schema, when there is one, gives the names of components that are not present yet.
 */
public class EdiComponent {
  private final String name;
  private final SchemaNode schema;
  private final String value;
  private final List<EdiComponent> components = new ArrayList<>();
  private boolean omitEmpty;

  public EdiComponent(String name, SchemaNode schema, String value) {
    this.name = name;
    this.schema = schema;
    this.value = value == null ? "" : value;
  }

  public String getName() {
    return name;
  }

  public SchemaNode getSchema() {
    return schema;
  }

  /**
   * Returns the value; a composite has an empty one.
   */
  public String getValue() {
    return value;
  }

  public void addComponent(EdiComponent component) {
    components.add(component);
  }

  /**
   * Returns the number of component slots: those present, or as many as the schema names.
   */
  public int getComponentCount() {
    return Math.max(components.size(), schema == null ? 0 : schema.getChildCount());
  }

  /**
   * Returns the number of components present; with omitEmpty, trailing empty ones are not counted.
   */
  public int getUsedComponentCount() {
    int count = components.size();
    while (omitEmpty && count > 0 && components.get(count - 1).isEmpty()) {
      count--;
    }
    return count;
  }

  /**
   * Returns the component at index, adding empty components up to it when it is not present.
   */
  public EdiComponent getComponent(int index) {
    while (components.size() <= index) {
      SchemaNode child = schema == null ? null : schema.getChild(components.size());
      components.add(new EdiComponent(child == null ? null : child.getName(), child, ""));
    }
    return components.get(index);
  }

  public void setOmitEmpty(boolean value) {
    omitEmpty = value;
  }

  /**
   * Returns true when neither the value nor any component holds text.
   */
  public boolean isEmpty() {
    for (EdiComponent component : components) {
      if (!component.isEmpty()) {
        return false;
      }
    }
    return value.isEmpty();
  }
}
