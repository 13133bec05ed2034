/*
 * Pairs a media file's type with its URL; MessageData keeps a list of these.
 */
package com.web.marcimex.web.data.messages.extractData;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MediaFileType {

    private String type;
    private String url;

}
