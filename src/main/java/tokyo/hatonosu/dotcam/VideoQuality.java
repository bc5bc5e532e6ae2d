/*
 * Maps a Quality level to fixed recording parameters: resolution, frame rate, bit rate and a
 * Japanese display name. Each getter switches on the current level, and every default branch
 * returns the MEDIUM values. The level can be changed in place with setQuality. With a null level,
 * each switching getter throws NullPointerException.
 */
package tokyo.hatonosu.dotcam;

public class VideoQuality {
    public enum Quality {
        HIGH,    // 高品質 1920x1080 30fps
        MEDIUM,  // 中品質 1280x720 24fps  
        LOW      // 低品質 640x360 15fps
    }
    
    private Quality quality;
    
    public VideoQuality(Quality quality) {
        this.quality = quality;
    }
    
    public int getWidth() {
        switch (quality) {
            case HIGH:
                return 1920;
            case MEDIUM:
                return 1280;
            case LOW:
                return 640;
            default:
                return 1280;
        }
    }
    
    public int getHeight() {
        switch (quality) {
            case HIGH:
                return 1080;
            case MEDIUM:
                return 720;
            case LOW:
                return 360;
            default:
                return 720;
        }
    }
    
    public int getFrameRate() {
        switch (quality) {
            case HIGH:
                return 30;
            case MEDIUM:
                return 24;
            case LOW:
                return 15;
            default:
                return 24;
        }
    }
    
    /**
     * Returned in bits per second. MainActivity's HIGH size estimate uses the same 8,000,000
     * figure as a literal.
     */
    public int getBitRate() {
        switch (quality) {
            case HIGH:
                return 8000000;  // 8Mbps
            case MEDIUM:
                return 4000000;  // 4Mbps
            case LOW:
                return 1000000;  // 1Mbps
            default:
                return 4000000;
        }
    }
    
    public String getQualityName() {
        switch (quality) {
            case HIGH:
                return "高品質";
            case MEDIUM:
                return "中品質";
            case LOW:
                return "低品質";
            default:
                return "中品質";
        }
    }
    
    public Quality getQuality() {
        return quality;
    }
    
    public void setQuality(Quality quality) {
        this.quality = quality;
    }
}
