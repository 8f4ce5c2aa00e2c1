/*
 * Holds one play-log row as strings: its id, points won and creation time. The fields are public,
 * and id has a setter but no getter.
 */
package valrara.com.pointexchangelib.model;

public class RecordItem {

    public String id;
    public String points;
    public String createdAt;

    public String getPoints() {
        return points;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

}
