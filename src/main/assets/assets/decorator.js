document.body.style.padding = "8px";
document.body.style.lineHeight = "1.6";
var images = document.getElementsByTagName("img");
for (var i = 0; i < images.length; i++) {
    images[i].style.maxWidth = "100%";
}
