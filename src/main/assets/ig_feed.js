// Feed user script, injected by GMWebViewClient, which defines GM_download, GM_show, GM_login,
// GM_logout and GM_log. It puts a download and a preview control on each post's picture or video
// and tells the app whether a user is signed in.

var isStory = location.pathname.indexOf('/stories/') === 0;

function postLink(post) {
    var a = post.querySelector('a[href*="/p/"], a[href*="/reel/"], a[href*="/tv/"]');
    return a ? a.href : location.href;
}

// The post's video, or else its first picture that is not an avatar.
function postMedia(post) {
    var video = post.querySelector('video');
    if (video && (video.currentSrc || video.src)) {
        return { src: video.currentSrc || video.src, cover: video.poster || '' };
    }
    var images = post.querySelectorAll('img');
    for (var i = 0; i < images.length; i++) {
        var img = images[i];
        if ((img.alt || '').indexOf('profile picture') < 0 && (img.currentSrc || img.src)) {
            return { src: img.currentSrc || img.src, cover: img.currentSrc || img.src };
        }
    }
    return null;
}

function control(label, onTap) {
    var button = document.createElement('button');
    button.textContent = label;
    button.style.cssText = 'margin:4px;padding:6px 12px;border:0;border-radius:4px;background:#1E88E5;color:#FFFFFF;';
    button.addEventListener('click', function (event) {
        event.preventDefault();
        event.stopPropagation();
        onTap();
    });
    return button;
}

function addControls() {
    var posts = document.querySelectorAll(isStory ? 'section' : 'article');
    for (var i = 0; i < posts.length; i++) {
        var post = posts[i];
        if (post.querySelector('.gm-controls') || !postMedia(post)) {
            continue;
        }
        var bar = document.createElement('div');
        bar.className = 'gm-controls';
        bar.appendChild(control('Download', function () {
            var media = postMedia(this);
            GM_download(media.src, postLink(this), isStory, media.cover);
        }.bind(post)));
        bar.appendChild(control('Preview', function () {
            var media = postMedia(this);
            GM_show(media.src, postLink(this), media.cover);
        }.bind(post)));
        post.appendChild(bar);
    }
}

// The site keeps the signed-in user's id in the ds_user_id cookie; the avatar's alt text names
// the user.
function reportUser() {
    if (document.cookie.indexOf('ds_user_id=') < 0) {
        GM_logout();
        return;
    }
    var avatar = document.querySelector('img[alt$="profile picture"]');
    if (avatar) {
        GM_login(avatar.alt.replace(/'s profile picture$/, ''), avatar.src);
    }
}

if (document.readyState !== 'loading') {
    reportUser();
    addControls();
    setInterval(addControls, 1500);
}
