package oracle.opatch;

/**
 * A platform a patch supports: its description (name) and ARU platform id ("0" is generic).
 */
public class Platform
{
    private String desc;
    private String id;

    public Platform(String desc, String id)
    {
        this.desc = desc;
        this.id = id;
    }

    public String getDesc()
    {
        return desc;
    }

    public String getID()
    {
        return id;
    }

    public String toString()
    {
        // Gives "id: desc"; a null field prints as "null".
        return id + ": " + desc;
    }
}
