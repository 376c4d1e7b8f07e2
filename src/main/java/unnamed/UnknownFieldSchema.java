/*
 * Abstract operations to read, merge, add varints to, freeze and store unknown fields on a
 * message. Subclasses fix the concrete types, which pass through here as Object.
 */
package unnamed;

public abstract class UnknownFieldSchema {
  public abstract UnknownFields getFromMessage(Object message);

  public abstract UnknownFields getBuilderFromMessage(Object message);

  public abstract Object mergeFields(Object thisFields, Object input);

  public abstract void addVarint(int fieldNumber, long value, Object ufs);

  public abstract void makeImmutable(Object message);

  public abstract void setToMessage(Object message, Object fields);
}
